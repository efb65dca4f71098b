/*
 * Runnable that enables the launch footer, refreshes the toolbar and requests the first-run guide,
 * in that order.
 */
package velsavo.com.l1mini;

class MainActivity_v2$8 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$8(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
        activity.launchFooterView.setEnabledState(true);
        activity.refreshToolbarInfo();
        activity.requestFirstRunGuide();
    }
}
