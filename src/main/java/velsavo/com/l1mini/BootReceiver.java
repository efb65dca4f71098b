/*
 * Reacts to received broadcasts using the WorkMode and BootSetting values in the L1Setting
 * preferences. In mode 0 it stops if MainActivity is already running. In mode 1 with L1BGControl
 * connected, it hands off to a thread that sleeps and then sends an am command to open Dashboard
 * on display 1. Otherwise it shows a toast and writes a timestamped boot log under AppDirs.logDir,
 * branching on the Android version, and then, unless BootSetting is 0, asks ADBHelper to launch
 * BootActivity and records the result. onReceive must fill settings before writeBootLog reads it.
 */
package velsavo.com.l1mini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BootReceiver extends BroadcastReceiver {

    SharedPreferences settings = null;

    void writeBootLog(Context context,Intent intent)
    {
        XLog.tag("L1BC").i("OnBOOT_COMPLETED : " + intent.getAction());
        Toast.makeText(context, "L1Mini OnBoot", Toast.LENGTH_SHORT).show();
        XLog.tag("L1BC").i("Boot...");
        // The timestamp runs from year to second in fourteen digits, so two broadcasts in the same
        // second write to the same file.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        final String timeStamp = timeStampFormat.format(new Date());

        FileOutputStream boot_log = null;

        // The log directory string and the file name are joined with no separator added.
        File file = new File(AppDirs.logDir + "boot_" + timeStamp + ".txt");
        String header = context.getApplicationInfo().packageName+"\n";
        header+=context.getApplicationInfo().nativeLibraryDir+"\n";
        try {
            boot_log = new FileOutputStream(file);
            boot_log.write(header.getBytes());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boot_log.write("Recv type 2\n".getBytes());
                // If L1BootService reports it is already booted, the log is closed and nothing
                // further runs, including the ADB step.
                if (L1BootService.isBooted()) {
                            boot_log.write("L1BootService already load!\n".getBytes());
                            XLog.tag("L1BC").i("L1BootService already load!Exit boot loading");
                            boot_log.close();
                            return;
                        }
                Intent intService = new Intent(context, L1BootService.class);
                intService.putExtra("start", "boot");
                boot_log.write("already start L1BootService by startService\n".getBytes());
            } else {
                boot_log.write("Recv type 3".getBytes());
                Intent _intent = new Intent(context, MainActivity.class);
                _intent.putExtra("onBoot", true);
                _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(_intent);
            }
            // Reads the field that onReceive sets. By this point the version branch has already
            // run, so with BootSetting 0 MainActivity may already have been started.
            if(settings.getInt("BootSetting",1)==0){
                XLog.tag("L1BC").i("Stop auto-booting because BootSetting is 0");
                boot_log.close();
                return;
            }
            // Runs only after ADBHelper initialises; the command's output is appended to the boot
            // log.
            if (ADBHelper.Inst().Init(context)) {
                boot_log.write("init ADB success,try echo\n".getBytes());
                XLog.tag("L1BC").i("init ADB success");
                String ret = ADBHelper.Inst().SendCommandAndGetResult("am start -n velsavo.com.l1mini/.BootActivity");
                boot_log.write(ret.getBytes());
                XLog.tag("L1BC").i("Start BootActivity ret : " + ret);
            } else {
                boot_log.write("init ADB failed\n".getBytes());
                XLog.tag("L1BC").i("init ADB failed");
            }
            boot_log.close();
        } catch (Exception e) {
            e.printStackTrace();
            XLog.tag("L1BC").i("Boot error : " + e.toString());
            XLog.tag("L1BC").i(Log.getStackTraceString(e));
            if (boot_log != null) {
                try {
                    boot_log.write((e.toString() + "\n").getBytes());
                    boot_log.write(Log.getStackTraceString(e).getBytes());
                    boot_log.close();
                } catch (Exception ee) {

                }
            }
        }
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        AppDirs.initLogger();
        XLog.tag("L1BC").i("收到广播" + intent.getAction());
        settings = context.getSharedPreferences("L1Setting", Context.MODE_PRIVATE);
        // WorkMode defaults to 0 and BootSetting to 1 when not stored.
        int workmode=settings.getInt("WorkMode", 0);
        int bootSetting=settings.getInt("BootSetting",1);
        // With BootSetting 0 both early exits are skipped and the boot log still runs, stopping
        // later at its own BootSetting check.
        if(bootSetting>0){
            if(workmode==0){
                if(MainActivity.running){
                    XLog.tag("L1BC").i("MainActivity is running!exit...");
                return;
                }
            }else if(workmode==1){
                // Mode 1 without a connection, and any other WorkMode value, falls through to the
                // toast and boot log.
                if(L1BGControl.getInst().IsConnected()){
                    // Uses the same delay rule as BootActivity: BootSetting 3 gives 15000 ms.
                    // The delay runs on its own thread, so the thread delivering this broadcast
                    // returns at once.
                    final int sleepTime=bootSetting * 5 * 1000;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                XLog.tag("L1BC").i("Dashboard mode on boot,need to sleep : " + sleepTime);
                                Thread.sleep(sleepTime);
                                ADBHelper.Inst().SendADBCommand("am start-activity -W --display 1 velsavo.com.l1mini/velsavo.com.l1mini.Dashboard");
                                XLog.tag("L1BC").i("Reopen dashboard and exit");
                            }catch(Exception e){
                                XLog.tag("L1BC").i("Dashboard mode on boot error : "+e.toString());
                                XLog.tag("L1BC").i(Log.getStackTraceString(e));
                            }
                        }
                    }).start();
                    // The dashboard path returns without showing a toast or writing a boot log.
                    return;
                }
            }
        }
        Toast.makeText(context, "L1Boot : " + intent.getAction(), Toast.LENGTH_SHORT).show();
        writeBootLog(context,intent);
    }
}
