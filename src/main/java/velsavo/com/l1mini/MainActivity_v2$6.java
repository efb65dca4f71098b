/*
 * Runnable that marks the activity initialised through applyInitState(true), refreshes the toolbar
 * and shows the init-success toast; it is meant to be posted to the UI thread.
 */
package velsavo.com.l1mini;

import android.widget.Toast;

class MainActivity_v2$6 implements Runnable {
  final MainActivity_v2 activity;

  MainActivity_v2$6(final MainActivity_v2 activity) {
    this.activity = activity;
  }

  public void run() {
        activity.applyInitState(true);
        activity.refreshToolbarInfo();
        Toast.makeText(activity, R.string.v2_init_success, Toast.LENGTH_SHORT).show();
    }
}
