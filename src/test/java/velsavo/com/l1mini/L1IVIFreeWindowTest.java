package velsavo.com.l1mini;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static velsavo.com.l1mini.L1ADASServiceTest.OPENED;
import static velsavo.com.l1mini.L1ADASServiceTest.app;
import static velsavo.com.l1mini.L1ADASServiceTest.shown;
import static velsavo.com.l1mini.L1ADASServiceTest.windows;

/** Issue 6: the free windows of the back and back-right views (L1_IVI_FreeWindow). */
@Config(qualifiers = "w1920dp-h1080dp")
public class L1IVIFreeWindowTest extends AppTest {
    SharedPreferences prefs;
    L1_IVI_FreeWindow fw;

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
        L1ADASServiceTest.startCamera(startCar());
        fw = Robolectric.buildService(L1_IVI_FreeWindow.class).create().startCommand(0, 1).get();
        waitFor("camera", () -> ShadowToast.showedToast(OPENED));
    }

    static java.util.List<Integer> place(WindowManager.LayoutParams p) {
        return Arrays.asList(p.x, p.y, p.width, p.height);
    }

    // Job 9: both windows at their saved places and sizes, dragged from there; on connection views 1 and 4 show their frames.
    @Test
    public void windowsAppearAndShowBackFramesOnConnection() throws Exception {
        prefs.edit().putInt("IVIFreeB_X", 50).putInt("IVIFreeB_Y", 60).putInt("IVIFreeB_W", 800)
                .putInt("IVIFreeB_H", 300).commit();
        start();
        assertEquals(Arrays.asList(fw.backZoomView, fw.backRightZoomView), windows());
        assertEquals(Arrays.asList(50, 60, 800, 300), place(fw.backLayoutParams));
        assertEquals(Arrays.asList(0, 0, 352, 352), place(fw.backRightLayoutParams));
        fw.backZoomView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        fw.backZoomView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 110, 0));
        assertEquals(Arrays.asList(60, 70, 800, 300), place(fw.backLayoutParams)); // a drag starts from the saved place
        waitFor("frames 4 and 1", () -> shown(fw.backImage) == fw.bitmap720x240
                && shown(fw.backRightImage) == fw.squareBitmapY);
    }

    // Job 9: drag and pinch move and size each window within its range, saved under its own keys.
    @Test
    public void dragAndPinchStayInRangeAndSaveUnderOwnKeys() throws Exception {
        start();
        ZoomView z = fw.backRightZoomView;
        z.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        z.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, 150, 0));
        z.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertEquals(Arrays.asList(0, 0), Arrays.asList(prefs.getInt("IVIFreeBR_X", -1), prefs.getInt("IVIFreeBR_Y", -1)));
        z.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 400, 200, 0));
        assertEquals(Arrays.asList(300, 100, 352, 352), place(fw.backRightLayoutParams));
        assertEquals(Arrays.asList(300, 100), Arrays.asList(prefs.getInt("IVIFreeBR_X", -1), prefs.getInt("IVIFreeBR_Y", -1)));
        waitFor("laid out", () -> z.getOriginalWidth() > 0);
        int w = z.getOriginalWidth(), h = z.getOriginalHeight();
        z.translationListener.onScale(0.5f); // below 540 x 180: refused
        assertEquals(Arrays.asList(352, 352), Arrays.asList(fw.backRightLayoutParams.width, fw.backRightLayoutParams.height));
        z.translationListener.onScale(2f);
        assertEquals(Arrays.asList(w * 2, h * 2), Arrays.asList(prefs.getInt("IVIFreeBR_W", 0), prefs.getInt("IVIFreeBR_H", 0)));
        z.translationListener.onScale(9f); // beyond the screen: refused
        assertEquals(w * 2, fw.backRightLayoutParams.width);
        assertEquals(-1, prefs.getInt("IVIFreeB_W", -1)); // the other window's keys are untouched
    }
}
