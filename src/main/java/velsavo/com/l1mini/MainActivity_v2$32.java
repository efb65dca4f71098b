/*
 * Click handler for the version button; what it does depends on the button's current label. With
 * the check-for-updates label it queries for a new version; with any other label it disables
 * itself and starts the update. On Android 8.0 and later, if installing unknown apps is not
 * permitted, it opens that settings page with request code 1000 and returns, asking the user to
 * press again. If opening the page throws, the error is logged and the handler falls through to
 * the version query.
 */
package velsavo.com.l1mini;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.elvishew.xlog.XLog;

class MainActivity_v2$32 implements View.OnClickListener {
    final MainActivity_v2 activity;
    MainActivity_v2$32(MainActivity_v2 t){activity=t;}
    @Override
    public void onClick(View v) {
        // The label carries the state: the version query relabels the button to the download text
        // when a newer version exists, which sends the next click to the else branch.
        if ("检查新版本".equals(activity.mBtn_checkVersion.getText().toString())) { //检查版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0以上
                if (!activity.getPackageManager().canRequestPackageInstalls()) {//权限检查
                    try {
                        Uri uri = Uri.parse("package:" + activity.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
                        activity.startActivityForResult(intent, 1000);  //跳转到开启未知应用源界面
                        activity.showToast("请同意授权后，再点击一次");
                        activity.mBtn_checkVersion.setEnabled(true);
                        return;
                    } catch (Exception e) {
                        XLog.tag("MainActivity_v2").i("ACTION_MANAGE_UNKNOWN_APP_SOURCES error : " + e.toString());
                    }
                }
            }
            activity.QueryNewVersion();
        } else {
            activity.mBtn_checkVersion.setEnabled(false);
            activity.UpdateVersion();
        }
    }
}
