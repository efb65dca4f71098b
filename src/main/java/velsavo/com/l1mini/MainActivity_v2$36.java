/*
 * Runnable that tears down both apps through ADB: it kills both processes, deletes L1.json, then
 * uninstalls both packages; any exception skips the remaining steps and is logged.
 */
package velsavo.com.l1mini;

import java.io.File;

class MainActivity_v2$36 implements Runnable {
    final MainActivity_v2 activity;

    MainActivity_v2$36(final MainActivity_v2 activity) {
        this.activity = activity;
    }

    public void run() {
        try {
            // 1. 终止两路进程
            ADBHelper.Inst().SendADBCommand("killall l1echo");
            ADBHelper.Inst().SendADBCommand("killall l1bg");
            // The pause gives the killed processes time to exit before their config file is
            // deleted.
            Thread.sleep(500);

            // 2. 删除配置文件，直接删除失败时经 ADB 删除
            File cache = new File(AppPaths.dataDir, "L1.json");
            if (cache.exists() && !cache.delete()) {
                ADBHelper.Inst().SendADBCommand("rm -f " + cache.getAbsolutePath());
            }

            // 3. 卸载两路包
            ADBHelper.Inst().SendCommandAndGetResult("pm uninstall velsavo.com.echo");
            Thread.sleep(300);
            // This app's own package is uninstalled last, since removing it may end this process.
            ADBHelper.Inst().SendCommandAndGetResult("pm uninstall velsavo.com.l1mini");
        } catch (Exception e) {
            AppPaths.logError("MainActivity_v2", "doUninstallAll", e);
        }
    }
}
