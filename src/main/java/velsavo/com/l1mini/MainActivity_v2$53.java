/*
 * Order listener that forwards every order to mSetOrderListener. It then clears FirstRun and
 * removes FirstRunGuidePending, but only for a non-null order of exactly 7 characters; any other
 * order leaves the first-run guide pending.
 */
package velsavo.com.l1mini;

import com.elvishew.xlog.XLog;

class MainActivity_v2$53 implements FirstRunChannelDialog.OrderListener {
  final MainActivity_v2 activity;
  
  MainActivity_v2$53(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void onOrderSet(String order) {
                activity.mSetOrderListener.onOrderSet(order);
                if (order != null && order.length() == 7) {
                    activity.settingInfo.edit().putInt("FirstRun", 0).remove("FirstRunGuidePending").apply();
                    XLog.tag("MainActivity_v2").i("FirstRunGuide channel order completed, FirstRun=0");
                }
            }
}
