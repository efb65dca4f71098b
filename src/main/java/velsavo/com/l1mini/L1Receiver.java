/*
 * Dispatches broadcast intents by action string to the ADAS service and main activity, whichever
 * are registered in the static fields. The first two actions pass integer extras to the service
 * and are dropped when no service is set. The toast action goes to both targets. Any exception,
 * including one from a null action, is logged and swallowed.
 */
package velsavo.com.l1mini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvishew.xlog.XLog;

public class L1Receiver extends BroadcastReceiver{
    static String logTag = "L1Receiver";
    /**
     * Assigned from outside this class; a null target turns its messages into no-ops.
     */
    public static L1ADASService adasService = null;
    public static MainActivity mainActivity = null;
    public static L1_IVI_FreeWindow freeWindow = null;
    public L1Receiver() {
        super();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            if (intent.getAction().equals("a0b0")) {		// BSD

                if (adasService==null){
                    return;
                }

                // Missing extras read as 0.
                int left	= intent.getIntExtra("a1b1", 0);
                int right	= intent.getIntExtra("a1b2", 0);
                XLog.tag(logTag).i(String.format("L1Receiver receive BSD msg :%d,%d", left, right));
                adasService.onBsdResult(left, right);
            } else if (intent.getAction().equals("c0d0")) {		// AVC

                if (adasService==null){
                    return;
                }

                int state	= intent.getIntExtra("c1d1",0);
                XLog.tag(logTag).i(String.format("L1Receiver receive AVC msg :%d", state));
                // Only state 1 starts reverse handling; any other value, including a missing extra
                // read as 0, stops it.
                if (state == 1){
                    adasService.onReverseStart();
                }
                else{
                    adasService.onReverseStop();
                }
            }
            else if (intent.getAction().equals("Toast")){

                String text = intent.getStringExtra("txt");
                XLog.tag(logTag).i("L1Receiver get toast : " + text);
                if (adasService != null){
                    adasService.showToast(text);
                }
                if (mainActivity != null){
                    mainActivity.onToast(text);
                }
            }

        }
        catch (Exception e) {
            XLog.tag(logTag).i("L1Receiver onReceive exception : " + e.toString());
            XLog.tag(logTag).i(Log.getStackTraceString(e));
        }
    }

}
