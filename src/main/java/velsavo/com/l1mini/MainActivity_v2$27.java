/*
 * Background job for APA camera enumeration. It deletes any old result file, kills l1bg, and
 * restarts l1bg with the ApaEnum command built from saved settings and the session id. It then
 * polls once a second for up to 90 seconds for the result file. When the file appears it waits one
 * more second and calls handleApaEnumResult; on timeout it shows a toast and restarts l1bg.
 * mbApaEnumRunning is reset in finally, on every exit path.
 */
package velsavo.com.l1mini;

import java.io.File;

class MainActivity_v2$27 implements Runnable {
    final MainActivity_v2 activity;

    MainActivity_v2$27(final MainActivity_v2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            File enumFile = new File(ApaCameraDialog.enumResultFile);
            // Removing the old file first keeps the polling loop from taking a previous run's
            // output as the result of this run.
            if (enumFile.exists()) enumFile.delete();
            ADBHelper.Inst().SendADBCommand("killall l1bg");
            Thread.sleep(500);

            String session = MainActivity.GetL1bgCMD(
                    velsavo.com.l1mini.setup.SetupConfigs.fromPrefs(activity.settingInfo),
                    "ApaEnum", activity.mStrSessionID);
            ADBHelper.Inst().SendADBCommand(session);

            // 等待枚举结果文件出现，最多 90 秒
            long start = System.currentTimeMillis();
            // With a 90000 ms limit and 1000 ms sleeps, the loop checks about 90 times before
            // giving up.
            while (!enumFile.exists() && System.currentTimeMillis() - start < 90000) {
                Thread.sleep(1000);
            }
            if (enumFile.exists()) {
                Thread.sleep(1000);
                activity.handleApaEnumResult();
            } else {
                activity.showToast("APA 摄像头检测超时，请上传日志联系支持");
                activity.restartL1bg("ApaDeclined");
            }
        } catch (Exception ex) {
            AppPaths.logError("MainActivity_v2", "startApaCameraEnum", ex);
        } finally {
            activity.mbApaEnumRunning = false;
        }
    }
}
