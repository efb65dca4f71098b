/*
 * Runnable that calls LaunchStateSync.syncWithActivity with the activity, so the sync can run from
 * a posted task.
 */
package velsavo.com.l1mini;

class MainActivity_v2$51 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$51(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
                LaunchStateSync.syncWithActivity(activity);
            }
}
