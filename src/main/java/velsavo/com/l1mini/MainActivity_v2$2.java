/*
 * First-run dialog callback that, on confirm, clears the activity's dialog reference and tries to
 * open an external rapid-mode settings activity by explicit component, but only while the activity
 * is alive. FirstRun is set to 0 and FirstRunGuidePending is removed only when startActivity
 * returns without throwing. On any exception both stay in place, the error is logged, and a toast
 * says the prompt will appear again.
 */
package velsavo.com.l1mini;

import android.content.ComponentName;
import android.content.Intent;

import com.elvishew.xlog.XLog;

class MainActivity_v2$2 implements velsavo.com.l1mini.dialog.FirstRunRapidDialog.Callback {
  final MainActivity_v2 activity;

  MainActivity_v2$2(final MainActivity_v2 activity) {
    this.activity = activity;
  }

  public void onConfirmed() {
    // Cleared before the liveness check, so the reference is dropped even when the activity is
    // finishing or destroyed.
    activity.firstRunRapidDialog = null;
    if (!activity.isFinishing() && !activity.isDestroyed()) {
      // 打开极速模式设置界面，由用户手动开启
      Intent rapidIntent = new Intent();
      rapidIntent.setComponent(new ComponentName(
          "com.byd.rapidmode",
          "com.byd.rapidmode.RapidModeActivity"));
      XLog.tag("MainActivity_v2").i("FirstRunGuide rapidmode launch attempt: " + rapidIntent.getComponent().flattenToShortString());
      try {
        activity.startActivity(rapidIntent);
        // 启动成功才清 FirstRun,后续不再弹窗
        activity.settingInfo.edit().putInt("FirstRun", 0).remove("FirstRunGuidePending").apply();
        XLog.tag("MainActivity_v2").i("FirstRunGuide rapidmode launched, FirstRun=0; user must enable rapid mode");
      } catch (Exception e) {
        // 启动失败则保留 FirstRun,下次打开再次提示
        AppPaths.logError("MainActivity_v2", "FirstRunGuide rapidmode launch failed, keep FirstRun=1", e);
        activity.showToast("无法打开极速模式，请在车机设置中手动开启；下次打开软件将再次提示");
      }
    }
  }
}
