/*
 * Runnable that refreshes server-side user info for the activity's mUUID and passes the returned
 * notice text to processNotice. It stops quietly when the refresh reports failure or no user info
 * comes back. Any exception is logged instead of thrown, so the task can run on a background
 * thread.
 */
package velsavo.com.l1mini;

import com.elvishew.xlog.XLog;

import velsavo.com.l1mini.Bean.L1WebUserInfo;

class MainActivity_v2$20 implements Runnable {
  final MainActivity_v2 activity;

  MainActivity_v2$20(final MainActivity_v2 activity) {
    this.activity = activity;
  }

  public void run() {
              try {
                  if (!L1Server.Inst().RefushInfo(activity.mUUID)) {
                      XLog.tag("MainActivity_v2").i("refreshNoticeAsync: RefushInfo failed");
                      return;
                  }
                  L1WebUserInfo info = L1Server.Inst().GetUSerInfo();
                  if (info == null) return;
                  final String notice = info.getNotice();
                  activity.processNotice(notice);
              } catch (Exception e) {
                  AppPaths.logError("MainActivity_v2", "refreshNoticeAsync", e);
              }
          }
}
