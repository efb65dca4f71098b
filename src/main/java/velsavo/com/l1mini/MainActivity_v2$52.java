/*
 * Runnable that hides the app after boot by moving its task to the back. If moveTaskToBack returns
 * false, it sends the HOME key event, key code 3, through ADB. It logs the result, the fallback,
 * or the fallback's failure, and never throws.
 */
package velsavo.com.l1mini;

import com.elvishew.xlog.XLog;

class MainActivity_v2$52 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$52(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
                //开机后自动隐藏软件，失败则发送 HOME 键
                final boolean ret = activity.moveTaskToBack(true);
                XLog.tag("MainActivity_v2").i("Boot auto hide ret: " + ret);
                if (!ret) {
                    try { ADBHelper.Inst().SendADBCommand("input keyevent 3"); XLog.tag("MainActivity_v2").i("Boot auto hide fallback: sent HOME key"); } catch (Throwable ignore) { XLog.tag("MainActivity_v2").i("Boot auto hide fallback failed: " + ignore); }
                }
            }
}
