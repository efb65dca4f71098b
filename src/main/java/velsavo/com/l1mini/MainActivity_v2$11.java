/*
 * Runnable that only calls runLoginWorkflow on the activity, so the login sequence can be posted
 * as a task.
 */
package velsavo.com.l1mini;

class MainActivity_v2$11 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$11(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
    this.activity.runLoginWorkflow();
  }
}
