/*
 * Drives ShutdownBroadcastReceiver and L1AccessibilityService under Robolectric. Each test keeps
 * the camera files through L1BootServiceTest.keepCameraFiles and restores them afterwards through
 * the returned Runnable. Before that restore, the L1BGControl singleton's camera thread is stopped
 * and its sendback socket is cleared, so no state carries into other tests.
 */
package velsavo.com.l1mini;

import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.Car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ShutdownBroadcastReceiver and L1AccessibilityService. */
public class ShutdownAndAccessibilityTest extends AppTest {
    Context app;
    Runnable restoreCameraFiles;

    @Before
    public void reset() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // keepCameraFiles returns the Runnable that undoes its changes, and cleanUp must run it
        // after every test.
        restoreCameraFiles = L1BootServiceTest.keepCameraFiles();
    }

    @After
    public void cleanUp() {
        // L1BGControl is a shared singleton, so its thread and socket are reset here whether or
        // not the test passed.
        L1BGControl.getInst().ExitAVMThread();
        L1BGControl.getInst().mSendbackSocket = null;
        restoreCameraFiles.run();
    }

    // On ACTION_SHUTDOWN the camera thread exits and shutdown_<time>.txt records it.
    @Test
    public void shutdownStopsCameraAndLogs() throws Exception {
        final Car car = startCar();
        L1BootServiceTest.startCamera(car);
        // Rounded down to whole seconds so that a log written in the same second still passes the
        // >= check on lastModified, even when file times have only second precision.
        long before = System.currentTimeMillis() / 1000 * 1000;

        new ShutdownBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(L1BGControl.getInst().IsConnected());
        // The l1bg process ends asynchronously, so the test polls rather than checking once.
        waitFor("l1bg stopped", () -> !car.processes().contains("l1bg"));
        File log = null;
        for (File f : new File(AppDirs.logDir).listFiles()) {
            // listFiles order is unspecified; this keeps the last matching shutdown_ file that is
            // not older than the start time.
            if (f.getName().startsWith("shutdown_") && f.lastModified() >= before) log = f;
        }
        assertEquals(Intent.ACTION_SHUTDOWN + " ShutdownBroadcastReceiver onReceive(), Exit AVMThread!true",
                new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        // Deleting the log keeps a later run from matching this file.
        log.delete();
    }

    AccessibilityEvent event(int type, String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        return e;
    }

    // The launcher's window change opens the main screen in a new task; nothing else does.
    @Test
    public void launcherWindowOpensMainScreen() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        L1AccessibilityService svc = Robolectric.setupService(L1AccessibilityService.class);
        svc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.launcher"));
        Intent started = shadowApp.getNextStartedActivity();
        // Only a window state change from com.android.launcher should start MainActivity, and it
        // must carry FLAG_ACTIVITY_NEW_TASK because it starts from a service.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        svc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.settings"));
        svc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.launcher"));
        // Another package, or another event type from the launcher, leaves the started-activity
        // queue empty.
        assertNull(shadowApp.getNextStartedActivity());
    }
}
