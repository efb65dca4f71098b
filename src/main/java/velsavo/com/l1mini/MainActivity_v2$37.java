/*
 * Background version check. It queries update info from the server and shows a connection toast
 * when no info or no version comes back. It then compares the version number with 10107: equal or
 * lower counts as already current. A higher number posts a task that shows the size and changelog
 * and relabels the button with the download text.
 */
package velsavo.com.l1mini;

import android.util.Log;

import com.elvishew.xlog.XLog;

import velsavo.com.l1mini.Bean.UpdateRet;

class MainActivity_v2$37 implements Runnable {
    final MainActivity_v2 activity;

    MainActivity_v2$37(final MainActivity_v2 activity) {
        this.activity = activity;
    }

    public void run() {
        try {
            final UpdateRet rc = L1Server.Inst().QueryUpdateInfo();
            if (rc==null || rc.getStrVersion() ==null) {
                activity.showToast("无法连接服务器，请稍候再试");
                return;
            }

            // Integer.valueOf throws NumberFormatException on a non-numeric version; the catch
            // below only logs it, and the user sees no toast.
            int nNew = Integer.valueOf(rc.getStrVersion());
            if (10107 >= nNew)
            {
                activity.showToast("已经是最新版本");
            }
            else
            {
                activity.showToast("检查到新版");
               final String changelog = String.format("最新版本 ： %s  大小：%s\r\n\r\n%s", rc.getStrVersion(), rc.getSize(), rc.getInfo());
                // Views are changed only inside this posted task, because the check itself runs
                // off the UI thread.
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                         if (activity.mTxt_ChangeLog!=null)
                         {
                             activity.mTxt_ChangeLog.setText(changelog); //设置内容
                         }
                         if (activity.mBtn_checkVersion!=null) {
                             activity.mBtn_checkVersion.setText("下载新版本");
                             activity.mBtn_checkVersion.setEnabled(true);
                         }
                    }
                });
            }
        } catch (Exception e) {
            XLog.tag("MainActivity_v2").i( "QueryNewVersion error : " + e.toString());
            XLog.tag("MainActivity_v2").i(Log.getStackTraceString(e));
        }
    }
}
