/*
 * Runnable that calls onAdbConnectionRecovered on the activity, so the recovery handling can be
 * posted as a task.
 */
package velsavo.com.l1mini;

class MainActivity_v2$5 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$5(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
                activity.onAdbConnectionRecovered();
            }
}
