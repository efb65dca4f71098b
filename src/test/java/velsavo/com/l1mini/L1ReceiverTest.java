/*
 * Drives L1Receiver through real broadcasts. Each test sends an Intent from the application
 * context and then idles the main looper, so onReceive and anything it posts have run before the
 * assertions. Setup and teardown reuse L1ADASServiceTest's component helpers, which means the
 * receiver's static targets start each test fresh. The second test relies on this: a Toast
 * broadcast produces nothing until a MainActivity is attached by hand.
 */
package velsavo.com.l1mini;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsavo.com.l1mini.L1ADASServiceTest.app;
import static velsavo.com.l1mini.L1ADASServiceTest.waitFor;
import static velsavo.com.l1mini.L1ADASServiceTest.windows;

/** The broadcasts of the car's Echo process (a0b0, c0d0, Toast) through L1Receiver. */
@Config(qualifiers = "w1920dp-h1080dp")
public class L1ReceiverTest extends AppTest {

    @Before
    public void setUp() {
        L1ADASServiceTest.setUpComponents();
    }

    @After
    public void tearDown() {
        L1ADASServiceTest.tearDownComponents();
    }

    /**
     * Under Robolectric, sendBroadcast only queues delivery. Idling the main looper runs onReceive
     * and any handler posts it makes, so callers can assert straight after this returns.
     */
    static void send(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a0b0 gives the service a BSD result, c0d0 starts and stops reverse, Toast shows its text.
    @Test
    public void broadcastsReachTheService() throws Exception {
        // Stored before the service starts, so it reads BSDWarnning 1 and view state 4. The final
        // assertion expects currentViewType to be 4 again once reverse ends.
        app().getSharedPreferences("L1Setting", 0).edit().putInt("BSDWarnning", 1).putInt("mClickViewState", 4).commit();
        L1ADASService svc = L1ADASServiceTest.startConnected(startCar());
        // Extras a1b1 0 and a1b2 1 are expected to leave the left warning image hidden and the
        // right one shown.
        send(new Intent("a0b0").putExtra("a1b1", 0).putExtra("a1b2", 1));
        assertEquals(View.INVISIBLE, svc.leftWarnImage.getVisibility());
        assertEquals(View.VISIBLE, svc.rightWarnImage.getVisibility());
        // c1d1 1 enters reverse, and while in reverse no overlay window may remain. c1d1 0 leaves
        // reverse and brings the BSD layout back.
        send(new Intent("c0d0").putExtra("c1d1", 1));
        assertTrue(svc.inReverse);
        assertTrue(windows().isEmpty());
        send(new Intent("c0d0").putExtra("c1d1", 0));
        assertFalse(svc.inReverse);
        assertTrue(windows().contains(svc.bsdInfoLayout));
        assertEquals(4, svc.currentViewType);
        send(new Intent("Toast").putExtra("txt", "车辆提示"));
        assertEquals("车辆提示", ShadowToast.getTextOfLatestToast());
    }

    // The toast goes to the service and the main screen, each only when present; CID: stores the camera.
    @Test
    public void toastGoesToEachComponentPresent() {
        // No service or main screen is attached yet, so neither this Toast nor the a0b0 broadcast
        // may show anything; the toast count stays 0.
        send(new Intent("Toast").putExtra("txt", "无人"));
        send(new Intent("a0b0").putExtra("a1b1", 1));
        assertEquals(0, ShadowToast.shownToastCount());
        // Built but not created. Only the fields the receiver reads are set by hand, and
        // appContext is enough for a plain-text toast.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        main.appContext = app();
        L1Receiver.mainActivity = main;
        send(new Intent("Toast").putExtra("txt", "主界面"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("主界面", ShadowToast.getTextOfLatestToast());
        // prefs and mainHandler are needed only on the CID: path, which stores CameraID and posts
        // its toast. For CID:5 the stored value is expected to be 6.
        main.prefs = app().getSharedPreferences("L1Setting", 0);
        main.mainHandler = new android.os.Handler(Looper.getMainLooper());
        send(new Intent("Toast").putExtra("txt", "CID:5"));
        assertEquals(6, main.prefs.getInt("CameraID", 0));
        assertEquals("适配360环视成功", ShadowToast.getTextOfLatestToast());
    }
}
