/*
 * Runnable that blanks and hides the txt_Notice view when it exists, then stores an empty
 * NoticeText in every case. The saved notice is therefore emptied even when the view is missing.
 */
package velsavo.com.l1mini;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

class MainActivity_v2$22 implements Runnable {
  final MainActivity_v2 activity;

  MainActivity_v2$22(final MainActivity_v2 activity) {
    this.activity = activity;
  }

  public void run() {
      TextView tv = (TextView) activity.findViewById(R.id.txt_Notice);
      if (tv != null) {
          tv.setText("");
          tv.setVisibility(View.GONE);
      }
      SharedPreferences.Editor editor = activity.settingInfo.edit();
      editor.putString("NoticeText", ""); editor.apply();
  }
}
