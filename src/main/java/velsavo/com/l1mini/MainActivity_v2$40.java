/*
 * Runnable for a flag-triggered auto start. When startup is allowed, it requests a start and then
 * polls every 500 ms. It clears autoStartFromFlagPending as soon as startup is no longer allowed
 * or the device reports stopped, or after 120 polls (about 60 seconds). When startup is not
 * allowed at the outset, the pending flag is cleared at once.
 */
package velsavo.com.l1mini;

class MainActivity_v2$40 implements Runnable {
    final MainActivity_v2 activity;

    MainActivity_v2$40(final MainActivity_v2 activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity.startupAllowed()) {
            activity.onStartRequested();
            activity.uiHandler.postDelayed(new Runnable() {
                int attempts = 0;

                public void run() {
                    if (activity.startupAllowed() && !DeviceState.isStopped(activity)) {
                        if (++attempts >= 120) {
                            activity.autoStartFromFlagPending.set(false);
                            return;
                        }
                        // this refers to the anonymous poller itself, so attempts keeps its count
                        // across reposts.
                        activity.uiHandler.postDelayed((Runnable) this, 500);
                        return;
                    }
                    activity.autoStartFromFlagPending.set(false);
                }
            }, 500);
        } else {
            activity.autoStartFromFlagPending.set(false);
        }
    }
}
