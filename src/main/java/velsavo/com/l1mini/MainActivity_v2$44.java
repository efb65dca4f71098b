/*
 * Runnable that reads the UUID off the UI thread, then posts back to re-enable the purchase button
 * and either open the purchase dialog or show a toast. A UUID of at least 5 characters is stored
 * in mUUID and used. A null or shorter value only produces the toast and leaves mUUID unchanged.
 */
package velsavo.com.l1mini;

import android.widget.Button;

class MainActivity_v2$44 implements Runnable {
  final MainActivity_v2 activity;
  final Button mBtn_buyAutoScore;
  
  MainActivity_v2$44(final MainActivity_v2 activity, final Button button) {
    this.activity = activity;
    this.mBtn_buyAutoScore = button;
  }
  
  public void run() {
            final String uuid = activity.getUUID();
            activity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBtn_buyAutoScore!=null)
                    {
                        mBtn_buyAutoScore.setEnabled(true); //恢复使能
                    }
                    if (uuid!=null && uuid.length()>=5)
                    {
                        activity.mUUID = uuid;
                        activity.openPurchaseDialog(uuid); //打开购买或得分对话框
                    }
                    else
                    {
                        activity.showToast("尚未获取车机码，无法获取积分或者购买");
                    }
                }
            });
        }
}
