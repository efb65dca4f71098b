/*
 * Dialog button listener that calls the activity's doUninstallAll for any button; the button index
 * is ignored.
 */
package velsavo.com.l1mini;

import android.content.DialogInterface;

class MainActivity_v2$35 implements DialogInterface.OnClickListener {
  final MainActivity_v2 activity;
  
  MainActivity_v2$35(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void onClick(DialogInterface dialog, int which) {
              activity.doUninstallAll();
          }
}
