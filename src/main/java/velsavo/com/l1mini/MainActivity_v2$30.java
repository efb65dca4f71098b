/*
 * First-run dialog callback that, on confirm, opens an external app-start management activity by
 * explicit component. If startActivity throws, the exception is only logged. Unlike the rapid-mode
 * callback, it changes no preference whether the launch succeeds or fails.
 */
package velsavo.com.l1mini;

import android.content.ComponentName;
import android.content.Intent;

class MainActivity_v2$30 implements velsavo.com.l1mini.dialog.FirstRunRapidDialog.Callback {
    final MainActivity_v2 activity;

    MainActivity_v2$30(final MainActivity_v2 activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirmed() {
        try {
            Intent appstartintent = new Intent();
            appstartintent.setComponent(new ComponentName(
                    "com.byd.appstartmanagement",
                    "com.byd.appstartmanagement.frame.AppStartManagement"));
            activity.startActivity(appstartintent);
        } catch (Exception e) {
            AppPaths.logError("MainActivity_v2", "Jump appstart", e);
        }
    }
}
