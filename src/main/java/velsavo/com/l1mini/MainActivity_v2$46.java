/*
 * Cancel listener for the purchase dialog. It marks the dialog cancelled, then, on a new thread,
 * refreshes user info for the uuid and saves HasBuyADAS and Score. If the ADAS value has the 2 bit
 * set, the stored session string is rewritten and the UI thread sets the score to 100. Otherwise
 * the points gained since preScore are computed; after a toolbar refresh, a positive gain is shown
 * in a toast. A failed refresh, missing user info or any exception ends the thread without
 * touching the UI.
 */
package velsavo.com.l1mini;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.elvishew.xlog.XLog;

import velsavo.com.l1mini.Bean.L1WebUserInfo;

class MainActivity_v2$46 implements DialogInterface.OnCancelListener {
  final MainActivity_v2 activity;
  final velsavo.com.l1mini.dialog.PurchaseDialog dialog;
  final String uuid;
  final int preScore;
  
  MainActivity_v2$46(final MainActivity_v2 activity, final velsavo.com.l1mini.dialog.PurchaseDialog dialog, final String uuid, final int preScore) {
    this.activity = activity;
    this.dialog = dialog;
    this.uuid = uuid;
    this.preScore = preScore;
  }
  
  public void onCancel(DialogInterface dialogInterface) {
                dialog.markCancelled();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //更新信息
                            if (!L1Server.Inst().RefushInfo(uuid))
                            {
                                return;
                            }
                            L1WebUserInfo userInfo = L1Server.Inst().GetUSerInfo();
                            if (userInfo==null)
                            {
                                return;
                            }
                            SharedPreferences.Editor ed = activity.settingInfo.edit();
                            ed.putInt("HasBuyADAS", userInfo.getADAS());
                            ed.putInt("Score", userInfo.getScore());
                            ed.apply();

                            // Example: ADAS 3 (binary 11) has the 2 bit set and takes this branch;
                            // ADAS 1 does not.
                            if ((userInfo.getADAS()&2)>0)
                            { //用户已经购买
                                int oldADAS = userInfo.getADAS();
                                SharedPreferences.Editor edTruly = activity.settingInfo.edit();
                                edTruly.putInt("HasBuyADAS", oldADAS);
                                // The session is stored as sessionId;score;adas, for example
                                // abc;40;2, using the activity's in-memory score rather than the
                                // score just read from the server.
                                String smOldSession = activity.mStrSessionID + ";" + activity.mnScore + ";" + oldADAS;
                                edTruly.putString("Session", smOldSession); //保存会话信息
                                edTruly.apply();

                                activity.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SharedPreferences.Editor ed2 = activity.settingInfo.edit();
                                        // The score is forced to 100 in memory and in prefs on the
                                        // UI thread, overwriting the server score saved moments
                                        // before.
                                        activity.mnScore = 100;
                                        ed2.putInt("Score", 100);
                                        ed2.apply();
                                        activity.refreshToolbarInfo();
                                    }
                                });
                                return;
                            }
                            int newScore = userInfo.getScore();
                            // Example: preScore 40 and a server score of 55 give addpoint 15 and a
                            // toast; no change or a drop gives no toast.
                            int addpoint = newScore - preScore;
                            XLog.tag("MainActivity_v2").i("Cur score : " + newScore + ", pre score : " + preScore);
                            // mnScore is written on this background thread before the toolbar
                            // refresh is posted, so the refresh reads the new value.
                            activity.mnScore = newScore;

                            activity.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.refreshToolbarInfo();
                                    if (addpoint > 0) {
                                        activity.showToast("增加了" + addpoint + "积分");
                                    }
                                }
                            });
                            return;
                        }
                        catch (Exception e)
                        {
                            AppPaths.logError("MainActivity_v2", "PurchaseDialog cancel", e);
                            return;
                        }
                    }
                }).start();
            }
}
