/*
 * Background update installer. It fetches update info, then downloads the APK into the data
 * directory unless a file for that version is already there. After a 3-second wait it installs the
 * file through InstallApk. Each failure path (no server info, failed download, failed install, or
 * any exception) posts a task that re-enables the version button; all but the exception path also
 * show a toast. Only a successful install leaves the button disabled and shows the success toast.
 */
package velsavo.com.l1mini;

import android.util.Log;

import com.elvishew.xlog.XLog;

import java.io.File;

import velsavo.com.l1mini.Bean.UpdateRet;

class MainActivity_v2$38 implements Runnable {
    final MainActivity_v2 activity;

    MainActivity_v2$38(final MainActivity_v2 activity) {
        this.activity = activity;
    }

    public void run() {
        try {
            UpdateRet rc = L1Server.Inst().QueryUpdateInfo();
            boolean bRet = false;
            if (rc==null)
            {
                activity.showToast("无法连接服务器，请稍候重试");
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.mBtn_checkVersion!=null)
                        {
                            activity.mBtn_checkVersion.setEnabled(true);
                        }
                    }
                });
                return;
            }
            //下载文件 ,安装
            final int nVersion = Integer.parseInt(rc.getStrVersion().trim());
            // dataDir is concatenated with no separator added, so it must already end with one;
            // for example, version 10200 gives dataDir followed by L1Mini_10200.apk.
            final String strFilePathName = AppPaths.dataDir + "L1Mini_" + nVersion + ".apk";
            File apkFile=new File(strFilePathName);
            // An existing file for this version is reused and counted as a successful download,
            // with no new request to the server.
            if (apkFile.exists()==false)
            {//文件不存在，则下载
                bRet = L1Server.Inst().DownloadCOS(rc.getURL(), strFilePathName);
                if (!bRet)
                {
                    activity.showToast("下载失败，请稍候重试");
                    activity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.mBtn_checkVersion!=null)
                            {
                                activity.mBtn_checkVersion.setEnabled(true);
                            }
                        }
                    });
                    return;
                }
            }
            else
            {
                bRet = true;
            }
            // An interrupt during this wait is swallowed and the install still proceeds.
            try {
                Thread.sleep(3000); //等待文件写入完成
            } catch (InterruptedException e) {

            }
            if(bRet)
            { //下载完成则安装
                bRet = activity.InstallApk(strFilePathName);
                if (!bRet)
                {
                    activity.showToast("安装失败");
                }
            }
            if (!bRet)
            { //如果失败，恢复按钮
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.mBtn_checkVersion!=null)
                        {
                            activity.mBtn_checkVersion.setEnabled(true);
                        }
                    }
                });
                return;
            }
            activity.showToast("安装成功"); //安装完成
        } catch (Exception e) {
            XLog.tag("MainActivity_v2").i( "UpdateVersion error : " + e.toString());
            XLog.tag("MainActivity_v2").i(Log.getStackTraceString(e));
            activity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity.mBtn_checkVersion!=null)
                    {
                        activity.mBtn_checkVersion.setEnabled(true);
                    }
                }
            });
        }
    }
}
