/*
 * Runnable that passes its captured start token to awaitDashboardComponent, so the later check
 * stays tied to the same Dashboard start attempt.
 */
package velsavo.com.l1mini;

class MainActivity_v2$43 implements Runnable {
    final MainActivity_v2 activity;

    final MainActivity_v2.DashboardStartState.DashboardStartToken token;

    MainActivity_v2$43(final MainActivity_v2 activity, final MainActivity_v2.DashboardStartState.DashboardStartToken token) {
        this.activity = activity;
        this.token= token;
    }

    public void run() {
                activity.awaitDashboardComponent(token);
            }
}
