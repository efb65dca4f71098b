/*
 * Background job that kills l1bg and waits 500 ms. When BootSetting is 0 it also kills l1echo;
 * with the default value 1, l1echo keeps running. Exceptions, including an interrupted sleep, are
 * only logged.
 */
package velsavo.com.l1mini;

class MainActivity_v2$41 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$41(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
        try {
            //复位一下l1bg
            ADBHelper.Inst().SendADBCommand("killall l1bg");
            Thread.sleep(500);
            if (activity.settingInfo.getInt("BootSetting", 1)==0)
            { //BootSetting 为 0 时同时杀死l1echo
                ADBHelper.Inst().SendADBCommand("killall l1echo");
                Thread.sleep(500);
            }
        } catch (Exception e) {
            AppPaths.logError("MainActivity_v2", "onExitRequested kill", e);
        }
    }
}
