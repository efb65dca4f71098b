/*
 * Runnable that calls LaunchStateSync.syncWithActivity with the activity, so launch-state syncing
 * can be posted as a task.
 */
package velsavo.com.l1mini;

class MainActivity_v2$45 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$45(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
        LaunchStateSync.syncWithActivity(activity);
    }
}
