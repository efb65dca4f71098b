/*
 * Starts MainActivity each time a window state change event comes from the com.android.launcher
 * package, so showing the home screen reopens the app; every other event is ignored.
 */
package velsavo.com.l1mini;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

public class L1AccessibilityService extends AccessibilityService {

    private void launchMainActivity()
    {
        Intent intent = new Intent(this,MainActivity.class);
        // Needed because a service is not an activity and has no task to start into.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean isLauncherEvent(AccessibilityEvent event)
    {
        return event.getPackageName() != null && event.getPackageName().toString().equals("com.android.launcher");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && isLauncherEvent(event))
            launchMainActivity();
    }

    @Override
    public void onInterrupt() {

    }

}
