/*
 * Runnable that records a login result on the activity. The session id and score are written
 * before mbIsLogin becomes true, and the toolbar is then refreshed to show them.
 */
package velsavo.com.l1mini;

class MainActivity_v2$18 implements Runnable {
  final MainActivity_v2 activity;
  final int score;
  final String sessionId;
  
  MainActivity_v2$18(final MainActivity_v2 activity, final String sessionId, final int score) {
    this.activity = activity;
    this.sessionId = sessionId;
    this.score = score;
  }
  
  public void run() {
              activity.mStrSessionID = sessionId;
              activity.mnScore = score;
              activity.mbIsLogin = true;
              activity.refreshToolbarInfo();
          }
}
