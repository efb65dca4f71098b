/*
 * Runnable that calls showApaCameraConfirmDialog on the activity, so the dialog can be shown from
 * a posted task.
 */
package velsavo.com.l1mini;

class MainActivity_v2$29 implements Runnable {
    final MainActivity_v2 activity;
    MainActivity_v2$29(final MainActivity_v2 activity) { this.activity = activity; }
    public void run() { activity.showApaCameraConfirmDialog(); }
}
