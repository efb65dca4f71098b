/*
 * Delays application startup after launch. Unless MainActivity is running, this activity already
 * ran in the process, or BootSetting is 0, it schedules three tasks on the main looper:
 * L1BootService starts first, then MainActivity opens and this activity finishes, and after one
 * second the task is moved to the back.
 */
package velsavo.com.l1mini;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.elvishew.xlog.XLog;

public class BootActivity extends AppCompatActivity {

    SharedPreferences settings = null;
    Handler handler = null;

    /**
     * Static, so once set it holds for the whole process; nothing here clears it, which means only
     * the first creation schedules work.
     */
    static boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logger is set up before anything else, because every branch below logs.
        AppDirs.initLogger();
        if (MainActivity.running) {
            XLog.tag("BootActivity").i("MainActivity is running!exit BootActivity");
            this.finish();
            return;
        }
        setContentView(R.layout.activity_boot);
        if (loaded) {
            XLog.tag("BootActivity").i("Already load BootActivity!");
            this.finish();
            return;
        } else loaded = true;
        settings = this.getSharedPreferences("L1Setting", MODE_PRIVATE);
        handler = new Handler(getMainLooper());
        // A missing setting defaults to 1; 0 disables the delayed start.
        int bootSetting = settings.getInt("BootSetting", 1);
        if (bootSetting == 0) {
            this.finish();
            return;
        }
        // Each BootSetting step adds five seconds; BootSetting 2 gives 10000 ms.
        int delayTime = bootSetting * 5 * 1000;
        XLog.tag("BootActivity").i("Wait time : " + delayTime);
        // The service starts three seconds before the activity; for BootSetting 2 that is 7000 ms,
        // with MainActivity at 10000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                XLog.tag("BootActivity").i("Start service");
                Intent _intent = new Intent(getApplicationContext(), L1BootService.class);
                _intent.putExtra("start", "echo");
                startService(_intent);
            }
        }, delayTime - 3 * 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                XLog.tag("BootActivity").i("Start Activity");
                Intent _intent = new Intent(BootActivity.this, MainActivity.class);
                _intent.putExtra("start", "BootActivity");
                startActivity(_intent);
                finish();
            }
        }, delayTime);
        //hide window
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after one second so the window is hidden while the longer delays are still
                // pending.
                moveTaskToBack(false);
            }
        }, 1000);
    }
}
