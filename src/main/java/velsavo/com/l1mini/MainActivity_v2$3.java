/*
 * Runnable that only calls startBydStartup on the activity, so startup can be posted as a task.
 */
package velsavo.com.l1mini;

class MainActivity_v2$3 implements Runnable {
  final MainActivity_v2 activity;

  MainActivity_v2$3(final MainActivity_v2 activity) {
    this.activity = activity;
  }

  public void run() {
        activity.startBydStartup();
    }
}
