/*
 * Drives BootActivity under Robolectric's paused main looper. Virtual time is stepped to the
 * millisecond, so each delayed step is shown to fire exactly at its delay and not 1 ms sooner.
 */
package velsavo.com.l1mini;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BootActivity's timed start of L1BootService and the main screen. */
public class BootActivityTest extends AppTest {
    ShadowApplication app;
    ShadowLooper looper;

    /**
     * BootActivity.loaded and MainActivity.running are static, so they outlive a test. Clearing
     * them on both sides keeps one test's launches from making another's finish early.
     */
    @Before
    @After
    public void reset() {
        BootActivity.loaded = false;
        MainActivity.running = false;
        app = shadowOf(RuntimeEnvironment.getApplication());
        looper = shadowOf(Looper.getMainLooper());
    }

    BootActivity launch(int bootSetting) {
        // commit() writes synchronously, so the setting is stored before the activity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("L1Setting", 0).edit().putInt("BootSetting", bootSetting).commit();
        // Only create() runs here. Everything after it is posted work that the looper releases as
        // idleFor advances time.
        return Robolectric.buildActivity(BootActivity.class).create().get();
    }

    // The boot delays: BootSetting 2: background at 1 s, L1BootService at 7 s, main screen at 10 s.
    @Test
    public void startsServiceThenMainScreen() {
        BootActivity a = launch(2);
        // Times add up: 999 + 1 gives 1000 ms, then 5999 + 1 gives 7000 ms, then 2999 + 1 gives
        // 10000 ms. Each step is absent at its delay minus 1 ms and present at the delay.
        looper.idleFor(Duration.ofMillis(999));
        assertFalse(shadowOf(a).isTaskMovedToBack());
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(a).isTaskMovedToBack());

        looper.idleFor(Duration.ofMillis(5999));
        assertNull(app.getNextStartedService());
        looper.idleFor(Duration.ofMillis(1));
        Intent service = app.getNextStartedService();
        assertEquals(L1BootService.class.getName(), service.getComponent().getClassName());
        assertEquals("echo", service.getStringExtra("start"));

        looper.idleFor(Duration.ofMillis(2999));
        assertNull(app.getNextStartedActivity());
        assertFalse(a.isFinishing());
        looper.idleFor(Duration.ofMillis(1));
        Intent main = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("BootActivity", main.getStringExtra("start"));
        assertTrue(a.isFinishing());
    }

    // BootSetting 0, a second launch in the process, or a running main screen finish at once.
    @Test
    public void finishesAtOnce() {
        assertTrue(launch(0).isFinishing());
        // With BootSetting 1 this launch is expected to finish only because of the earlier launch
        // in the same process.
        assertTrue(launch(1).isFinishing());
        // Clearing loaded makes the running main screen the only reason left for the next launch
        // to finish.
        BootActivity.loaded = false;
        MainActivity.running = true;
        assertTrue(launch(1).isFinishing());
        // Ten seconds covers the longest boot delay, so any stray posted step would have run by
        // now.
        looper.idleFor(Duration.ofSeconds(10));
        assertNull(app.getNextStartedService());
        assertNull(app.getNextStartedActivity());
    }
}
