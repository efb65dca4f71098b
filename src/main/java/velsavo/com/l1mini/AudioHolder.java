/*
 * Keeps the application context and the system AudioManager taken from it in static fields, set by
 * initialize.
 */
package velsavo.com.l1mini;

import android.content.Context;
import android.media.AudioManager;

public class AudioHolder {
    private static Context appContext;
    private static AudioManager audioManager;
    public static void initialize(Context context)
    {
        appContext = context;
        audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
    }
}
