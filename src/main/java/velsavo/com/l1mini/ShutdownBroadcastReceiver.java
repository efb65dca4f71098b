/*
 * On any broadcast it receives, asks L1BGControl to exit the AVM thread and writes the intent
 * action and the exit result to a timestamped file in AppDirs.logDir; any error is only printed.
 */
package velsavo.com.l1mini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShutdownBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean exited = L1BGControl.getInst().ExitAVMThread();
            String message = intent.getAction() + " " + "ShutdownBroadcastReceiver onReceive(), Exit AVMThread!"+exited;

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.getDefault());
            Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
            String str_date = formatter.format(curDate);
            // The name carries local time to the second, so two broadcasts in the same second
            // write the same file and the later one replaces the earlier.
            File f = new File(AppDirs.logDir,"shutdown_" + str_date + ".txt");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(message.getBytes());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
