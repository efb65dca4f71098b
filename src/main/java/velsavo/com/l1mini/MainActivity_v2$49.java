/*
 * Runnable that asks the settings panel fragment to expand groupId, then logs the tab id, the
 * group id and whether the expansion succeeded. When the fragment is not set, it does nothing and
 * logs nothing.
 */
package velsavo.com.l1mini;

import com.elvishew.xlog.XLog;

class MainActivity_v2$49 implements Runnable {
  final MainActivity_v2 activity;
  final String groupId;
  final String tabId;
  
  MainActivity_v2$49(final MainActivity_v2 activity, final String groupId, final String tabId) {
    this.activity = activity;
    this.groupId = groupId;
    this.tabId = tabId;
  }
  
  public void run() {
        if (activity.settingsPanelFragment != null) {
            boolean ok = activity.settingsPanelFragment.expandGroup(groupId);
            XLog.tag("MainActivity_v2").i("openSettingsGroup: tabId=" + tabId
                    + " groupId=" + groupId + " expanded=" + ok);
        }
    }
}
