/*
 * Click listener that dismisses the captured dialog when the view it is set on is clicked.
 */
package velsavo.com.l1mini;

import android.app.Dialog;
import android.view.View;

class MainActivity_v2$47 implements View.OnClickListener {
    final MainActivity_v2 activity; final Dialog dialog;
    MainActivity_v2$47(MainActivity_v2 t, Dialog d) { activity=t; dialog=d; }
    public void onClick(View v) { dialog.dismiss(); }
}
