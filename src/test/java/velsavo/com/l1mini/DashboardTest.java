/*
 * Runs the Dashboard overlay on a 1920x1080dp screen against the test car. start writes DilinkVer
 * and integer settings to the L1Setting preferences, starts the camera through L1ADASServiceTest,
 * opens Dashboard, and waits for the opened toast and the car's broadcasts. event sends one car
 * event line and waits until shownType reaches the expected value. settings changes one preference
 * and has Dashboard reload it. setUp and tearDown reuse L1ADASServiceTest's component set-up and
 * clear the static Dashboard.instance.
 */
package velsavo.com.l1mini;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static velsavo.com.l1mini.L1ADASServiceTest.OPENED;
import static velsavo.com.l1mini.L1ADASServiceTest.app;
import static velsavo.com.l1mini.L1ADASServiceTest.shown;
import static velsavo.com.l1mini.L1ADASServiceTest.windows;

/** The dashboard projection (Dashboard) against the car stand-in. */
@Config(qualifiers = "w1920dp-h1080dp")
public class DashboardTest extends AppTest {
    Dashboard d;

    @Before
    public void setUp() {
        L1ADASServiceTest.setUpComponents();
    }

    @After
    public void tearDown() {
        L1ADASServiceTest.tearDownComponents();
        Dashboard.instance = null;
    }

    void start(String dilinkVer, Object... keyValues) throws Exception {
        SharedPreferences.Editor e = app().getSharedPreferences("L1Setting", 0).edit().putString("DilinkVer", dilinkVer);
        // keyValues alternate a key and an Integer value.
        for (int i = 0; i < keyValues.length; i += 2) e.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
        e.commit();
        L1ADASServiceTest.startCamera(startCar());
        d = Robolectric.buildActivity(Dashboard.class).setup().get();
        waitFor("camera", () -> ShadowToast.showedToast(OPENED));
        L1ADASServiceTest.waitForBroadcasts(car);
    }

    void event(String line, int type) throws Exception {
        assertEquals(1, car.event(line));
        waitFor(line + " -> " + type, () -> d.shownType == type);
    }

    void settings(String key, int value) {
        app().getSharedPreferences("L1Setting", 0).edit().putInt(key, value).commit();
        // loadSettings makes Dashboard re-read preferences written after it started.
        d.loadSettings();
    }

    // An overlay window at the set top margin and size; on connection the views of DashboardShow.
    // The main screen's seek bars move and size it live.
    @Test
    public void startsAsOverlayWithItsSettingsAndShowsConfiguredViews() throws Exception {
        start("Di5.0", "DashboardShow", 5, "DashboardY", 30, "DashboardResize", 50);
        View window = (View) d.rootLayout.getParent();
        assertTrue(windows().contains(window));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) d.rootLayout.getLayoutParams();
        assertEquals(30, lp.topMargin);
        // DashboardShow 5 sets bits 1 and 4, left (2) plus right (1), giving type 3 with the
        // middle hidden.
        assertEquals(3, d.shownType);
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE, View.VISIBLE), Arrays.asList(d.leftView.getVisibility(),
                d.middleView.getVisibility(), d.rightView.getVisibility()));
        // DashboardResize 50 gives half the window width, centred by equal margins.
        waitFor("half width", () -> window.getWidth() > 0 && lp.width == window.getWidth() / 2);
        assertEquals((window.getWidth() - lp.width) / 2, lp.leftMargin);
        d.setDashboardY(80);
        d.resize(100);
        waitFor("full width", () -> lp.width == window.getWidth());
        // At full size the left margin is 0 and the height keeps a width-to-height ratio of 2848
        // to 704.
        assertEquals(Arrays.asList(80, 0, lp.width * 704 / 2848), Arrays.asList(lp.topMargin, lp.leftMargin, lp.height));
    }

    // Frames reach the views by type; turn signals, steering, gear and BSD results change the views.
    @Test
    public void framesSignalsSteeringGearAndBsdDriveTheViews() throws Exception {
        start("Di4.0_3.5UI", "DashboardShow", 7, "BSDWarnning", 1, "LaneChangeAssist", 2);
        assertSame(d.findViewById(R.id.DashboardActivity_layoutRoot), d.rootLayout); // the activity's content
        // Compares references, so each view must hold exactly the bitmap object Dashboard keeps
        // for it.
        waitFor("frames 2, 4, 1", () -> shown(d.leftView) == d.leftBitmap && shown(d.middleView) == d.middleWideBitmap
                && shown(d.rightView) == d.rightBitmap);
        // From here only the middle is configured (4). LT_ON adds the left side (6), RT_ON the
        // right (5) and Gear:2 both sides (7).
        settings("DashboardShow", 2);
        event("LT_ON", 6);
        event("LT_OFF", 4);
        event("RT_ON", 5);
        event("RT_OFF", 4);
        settings("SWSync", 1);
        // With SWSync 1, SWA_L adds the left side as LT_ON does.
        event("SWA_L", 6);
        event("SWA_OFF", 4);
        event("Gear:2", 7);
        event("Gear:1", 4);
        // The BSD line is sent again until the car reports 1.
        waitFor("BSD result", () -> car.event("BSD 0,1") == 1);
        waitFor("right car", () -> d.shownType == 5);
        // BSD 0,1 showed the right side (5); 1,1 shows both (7) and 1,0 the left (6).
        event("BSD 1,1", 7);
        event("BSD 1,0", 6);
        event("BSD 0,0", 4);
        event("LT_ON", 6);
        event("LT_OFF", 4);
        assertEquals(View.INVISIBLE, d.rightView.getVisibility());
        // A side that turns off is both hidden and cleared.
        assertNull(d.rightView.getDrawable());
    }

    // DashboardShow bits 1, 2, 4 map to the left (2), middle (4) and right (1) views.
    @Test
    public void showTypeFollowsDashboardShowBits() throws Exception {
        start("Di4.0_3.5UI");
        // types[show] is the expected type for each DashboardShow value: bit 1 adds 2, bit 2 adds
        // 4 and bit 4 adds 1, so 3 gives 2 + 4 = 6.
        int[] types = {0, 2, 4, 6, 1, 3, 5, 7};
        // 0 comes last, so each value is a change from the one before.
        for (int show : new int[]{1, 2, 3, 4, 5, 6, 7, 0}) {
            settings("DashboardShow", show);
            event("Gear:1", types[show]);
        }
    }

    // In SR mode the middle is left alone; DeepBrake shows left and right for 5 s.
    @Test
    public void srModeLeavesMiddleAloneAndDeepBrakeShowsSides() throws Exception {
        start("", "DashboardSR", 1, "DashboardShow", 2);
        assertEquals(View.VISIBLE, d.middleView.getVisibility());
        event("DeepBrake", 3);
        waitFor("side frames", () -> shown(d.leftView) == d.leftBitmap && shown(d.rightView) == d.rightBitmap);
        // RT_ON is delivered but must not change the views while DeepBrake is active.
        assertEquals(1, car.event("RT_ON")); // ignored while braking
        // After about 5 s the middle-only type 4 returns, and turnState stays 0 because RT_ON was
        // dropped.
        waitFor("restore", () -> !d.deepBrakeActive && d.shownType == 4);
        assertEquals(0, d.turnState);
        // In SR mode the middle view stays visible but gets no frame.
        assertNull(d.middleView.getDrawable());
    }
}
