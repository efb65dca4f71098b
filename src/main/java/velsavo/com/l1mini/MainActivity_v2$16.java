/*
 * Runnable that finishes startup on the UI: init state is true only when the stored InitVer equals
 * 10107. It then refreshes the toolbar, enables the footer, sets gbHasStarted, shows ready and
 * requests the first-run guide, in that order.
 */
package velsavo.com.l1mini;

class MainActivity_v2$16 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$16(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
    this.activity.applyInitState(this.activity.settingInfo.getInt("InitVer", 0) == 10107);
    this.activity.refreshToolbarInfo();
    this.activity.launchFooterView.setEnabledState(true);
    MainActivity_v2.gbHasStarted = true;
    this.activity.launchFooterView.showReady();
    this.activity.requestFirstRunGuide();
  }
}
