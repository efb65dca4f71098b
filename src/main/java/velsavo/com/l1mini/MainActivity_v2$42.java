/*
 * Background task that launches the Dashboard activity on display 1 for one start token. It
 * proceeds only while the token is current, the vehicle is not stopped and the thread is not
 * interrupted. It waits through ComponentWaiter until the device is active and not blocked, checks
 * the same conditions again, and then runs am start-activity -W with a 15-second timeout. The UI
 * thread then handles the result in order: it ignores the result if the token is no longer
 * current, reports success if the component is already running, and reports failure if the command
 * failed. Otherwise it keeps waiting through awaitDashboardComponent.
 */
package velsavo.com.l1mini;

class MainActivity_v2$42 implements Runnable {
    final MainActivity_v2 activity;
    final MainActivity_v2.DashboardStartState.DashboardStartToken token;

    MainActivity_v2$42(final MainActivity_v2 activity, final MainActivity_v2.DashboardStartState.DashboardStartToken token) {
        this.activity = activity;
        this.token = token;
    }

    public void run() {
        if (this.activity.dashboardStartState.isCurrent(token)
                && !this.activity.vehicleStopped
                && !Thread.currentThread().isInterrupted()) {
            // A blocked device ends the task here without calling finishDashboardStart, so the
            // token is not finished by this path.
            if (DeviceState.isBlocked()) return;
            try {
                ComponentWaiter.await(this.activity.getApplicationContext(),
                        new ComponentWaiter.Condition() {
                            @Override
                            public boolean check() {
                                return activity.dashboardStartState.isCurrent(token)
                                        && !activity.vehicleStopped
                                        && !DeviceState.isBlocked()
                                        && DeviceState.isActive();
                            }
                        });
            }
            catch (final Exception e) {
                // A failure while waiting is reported on the UI thread together with the exception
                // text.
                this.activity.uiHandler.post(new Runnable() {
                    public void run() { activity.finishDashboardStart(token, false, e.toString()); }
                });
                return;
            }

            // Checked again because the token may have been released, or the vehicle stopped,
            // while the wait was running.
            if (this.activity.dashboardStartState.isCurrent(token)
                    && !this.activity.vehicleStopped
                    && !Thread.currentThread().isInterrupted()) {
                if (DeviceState.isBlocked()) return;  // 等待期间状态变化则放弃
                final ADBHelper.ShellResult result = ADBHelper.Inst().ExecuteShellCommand(
                        "am start-activity -W --display 1 velsavo.com.l1mini/velsavo.com.l1mini.Dashboard",
                        15000L);

                this.activity.uiHandler.post(new Runnable() {
                    public void run() {
                        // Checked once more on the UI thread, since the token can change between
                        // posting this task and running it.
                        if (!activity.isDashboardStartCurrent(token)) {
                            return;
                        }
                        // A running component counts as success even when the shell command itself
                        // reported failure.
                        if (activity.dashboardComponentStarted()) {
                            activity.finishDashboardStart(token, true, "");
                            return;
                        }
                        if (!result.isSuccess()) {
                            activity.finishDashboardStart(token, false, result.toString());
                            return;
                        }
                        activity.awaitDashboardComponent(token);
                    }
                });
            }
        }
    }
}
