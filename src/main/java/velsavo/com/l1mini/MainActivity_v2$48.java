/*
 * Runnable that shows the captured dialog when run, so a dialog can be shown from a task posted to
 * the UI thread.
 */
package velsavo.com.l1mini;

import android.app.Dialog;

class MainActivity_v2$48 implements Runnable {
  final MainActivity_v2 activity;
  final Dialog dialog;
  
  MainActivity_v2$48(final MainActivity_v2 activity, final Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }
  
  public void run() {
        dialog.show();
    }
}
