/*
 * Runnable that shows msg as a short Toast with the activity as context; it is meant to be posted
 * to the main thread.
 */
package velsavo.com.l1mini;

import android.widget.Toast;

class MainActivity_v2$24 implements Runnable {
  final MainActivity_v2 activity;
  final String msg;
  
  MainActivity_v2$24(final MainActivity_v2 activity, final String msg) {
    this.activity = activity;
    this.msg = msg;
  }
  
  public void run() {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
