/*
 * Runnable that calls waitForBootReady on the activity, so that wait runs on whatever thread the
 * task is posted to.
 */
package velsavo.com.l1mini;

class MainActivity_v2$15 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$15(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
    this.activity.waitForBootReady();
  }
}
