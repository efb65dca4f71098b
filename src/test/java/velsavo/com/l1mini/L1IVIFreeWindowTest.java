/*
 * Checks the service that shows the back and back-right camera views in two movable windows. It
 * uses the ADAS test's component set-up and tear-down and its camera start, then creates the
 * service and waits for the camera-opened toast. Each window's place and size come from its own
 * preference keys, IVIFreeB_* for back and IVIFreeBR_* for back-right; touch, drag and pinch must
 * keep them in range and save them. A second startCommand and then destroy check how many windows
 * exist.
 */
package velsavo.com.l1mini;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velsavo.com.l1mini.L1ADASServiceTest.OPENED;
import static velsavo.com.l1mini.L1ADASServiceTest.app;
import static velsavo.com.l1mini.L1ADASServiceTest.shown;
import static velsavo.com.l1mini.L1ADASServiceTest.windows;

/** The free windows of the back and back-right views (L1_IVI_FreeWindow). */
@Config(qualifiers = "w1920dp-h1080dp")
public class L1IVIFreeWindowTest extends AppTest {
    SharedPreferences prefs;
    L1_IVI_FreeWindow fw;
    /**
     * Kept so that tests can send a second startCommand to the same service and then destroy it.
     */
    ServiceController<L1_IVI_FreeWindow> controller;

    @Before
    public void setUp() {
        prefs = app().getSharedPreferences("L1Setting", 0);
        L1ADASServiceTest.setUpComponents();
    }

    @After
    public void tearDown() {
        L1ADASServiceTest.tearDownComponents();
    }

    void start() throws Exception {
        // The camera is started before the service is created; the service is then expected to
        // connect and show the opened toast.
        L1ADASServiceTest.startCamera(startCar());
        controller = Robolectric.buildService(L1_IVI_FreeWindow.class).create().startCommand(0, 1);
        fw = controller.get();
        waitFor("camera", () -> ShadowToast.showedToast(OPENED));
    }

    /**
     * Lists x, y, width and height, so a window's placement compares in a single assertion.
     */
    static java.util.List<Integer> place(WindowManager.LayoutParams p) {
        return Arrays.asList(p.x, p.y, p.width, p.height);
    }

    // Both windows at their saved places and sizes, dragged from there; on connection views 1 and 4 show their frames.
    @Test
    public void windowsAppearAndShowBackFramesOnConnection() throws Exception {
        // Only the back window has a saved place; the back-right window is expected at 0, 0 with
        // 352 × 352.
        prefs.edit().putInt("IVIFreeB_X", 50).putInt("IVIFreeB_Y", 60).putInt("IVIFreeB_W", 800)
                .putInt("IVIFreeB_H", 300).commit();
        start();
        assertEquals(Arrays.asList(fw.backZoomView, fw.backRightZoomView), windows());
        assertEquals(Arrays.asList(50, 60, 800, 300), place(fw.backLayoutParams));
        assertEquals(Arrays.asList(0, 0, 352, 352), place(fw.backRightLayoutParams));
        fw.backZoomView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        fw.backZoomView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 110, 0));
        // A 10 px drag moves the window from the saved 50, 60 to 60, 70.
        assertEquals(Arrays.asList(60, 70, 800, 300), place(fw.backLayoutParams)); // a drag starts from the saved place
        waitFor("frames 4 and 1", () -> shown(fw.backImage) == fw.bitmap720x240
                && shown(fw.backRightImage) == fw.backRightBitmap);
    }

    // Drag and pinch move and size each window within its range, saved under its own keys.
    @Test
    public void dragAndPinchStayInRangeAndSaveUnderOwnKeys() throws Exception {
        start();
        ZoomView z = fw.backRightZoomView;
        z.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        z.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, 150, 0));
        // Moving back to 0, 0 puts the window 100 px up and left of where it started, so it is
        // clamped to 0, 0 and saved there.
        z.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertEquals(Arrays.asList(0, 0), Arrays.asList(prefs.getInt("IVIFreeBR_X", -1), prefs.getInt("IVIFreeBR_Y", -1)));
        // The offset is 300, 100 from the down point, so the window moves to 300, 100 at an
        // unchanged size.
        z.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 400, 200, 0));
        assertEquals(Arrays.asList(300, 100, 352, 352), place(fw.backRightLayoutParams));
        assertEquals(Arrays.asList(300, 100), Arrays.asList(prefs.getInt("IVIFreeBR_X", -1), prefs.getInt("IVIFreeBR_Y", -1)));
        // The original size is known only after layout, so it is polled.
        waitFor("laid out", () -> z.getOriginalWidth() > 0);
        int w = z.getOriginalWidth(), h = z.getOriginalHeight();
        // Half of 352 × 352 is smaller than 540 × 180, so the scale is refused and the size stays.
        z.translationListener.onScale(0.5f); // below 540 x 180: refused
        assertEquals(Arrays.asList(352, 352), Arrays.asList(fw.backRightLayoutParams.width, fw.backRightLayoutParams.height));
        z.translationListener.onScale(2f);
        assertEquals(Arrays.asList(w * 2, h * 2), Arrays.asList(prefs.getInt("IVIFreeBR_W", 0), prefs.getInt("IVIFreeBR_H", 0)));
        z.translationListener.onScale(9f); // beyond the screen: refused
        assertEquals(w * 2, fw.backRightLayoutParams.width);
        // -1 is returned only for a key that was never written, so the back window's width key is
        // untouched.
        assertEquals(-1, prefs.getInt("IVIFreeB_W", -1)); // the other window's keys are untouched
        ZoomView b = fw.backZoomView;
        waitFor("laid out", () -> b.getOriginalWidth() > 0);
        b.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        for (int i = 0; i < 3; i++) b.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 110)); // fingers held apart
        // After three moves at the same finger spread the width has grown by the 1.05 factor only
        // once.
        assertEquals((int) (b.getOriginalWidth() * 1.05f), fw.backLayoutParams.width); // one step, not three
    }

    /** A two-finger event with the fingers the given distance apart. */
    static MotionEvent pinch(int action, float distance) {
        // Pointer 0 is at 100, 100 and pointer 1, with id 1, is distance px to its right at the
        // same height.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = coords[0].y = coords[1].y = 100;
        coords[1].x = 100 + distance;
        // The event carries two pointers, a precision of 1 on both axes and zero for the remaining
        // fields.
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // A second start keeps the two windows; stopping the service removes them.
    @Test
    public void secondStartKeepsWindowsAndStopRemovesThem() throws Exception {
        start();
        // A second startCommand on the same service instance must not add windows.
        controller.startCommand(0, 2);
        assertEquals(Arrays.asList(fw.backZoomView, fw.backRightZoomView), windows());
        // destroy runs onDestroy, after which neither window may remain.
        controller.destroy();
        assertTrue(windows().isEmpty());
    }
}
