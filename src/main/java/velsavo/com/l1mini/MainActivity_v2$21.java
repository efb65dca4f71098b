/*
 * Runnable that shows the given notice in the txt_Notice view and saves it under NoticeText. If
 * the view is not found, nothing is shown and nothing is stored, unlike the clearing runnable,
 * which writes the preference unconditionally.
 */
package velsavo.com.l1mini;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

class MainActivity_v2$21 implements Runnable {
  final MainActivity_v2 activity;
  final String notice;

  MainActivity_v2$21(final MainActivity_v2 activity, final String notice) {
    this.activity = activity;
    this.notice = notice;
  }

  public void run() {
      TextView tv = (TextView) activity.findViewById(R.id.txt_Notice);
      if (tv != null) {
          tv.setText(notice);
          tv.setVisibility(View.VISIBLE);
          SharedPreferences.Editor editor = activity.settingInfo.edit();
          editor.putString("NoticeText", notice); editor.apply();
      }
  }
}
