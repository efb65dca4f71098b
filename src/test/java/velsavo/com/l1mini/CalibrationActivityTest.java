/*
 * Runs CalibrationActivity under Robolectric against a camera process launched on the test Car.
 * startCamera installs Echo, starts it with MainActivity.buildCommand, and waits until L1BGControl
 * is connected and AVM_0.jpg exists. Most tests then open the activity, load pictures through
 * load, and work the corner view, seek bars, spinner, reset and save buttons, checking pictures,
 * toasts and the BSD_FE_* values in L1.json. The calibration folder and L1.json are deleted before
 * and after each test, and the camera connection is stopped after each one. Some tests skip the
 * camera: they create an empty AVM_0.jpg and a hand-written key to reach the activity's refusals.
 */
package velsavo.com.l1mini;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import stubs.Car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CalibrationActivity against the camera stand-in. */
public class CalibrationActivityTest extends AppTest {
    // Paths are read only after AppTest has pointed external storage at the car's folder.
    static File dir(String name) {
        // An empty name gives the calibration folder itself, which the spinner and key tests
        // create with mkdirs.
        return new File(CalibrationActivity.calibrationDir, name);
    }

    static String l1json() {
        // The file name is appended directly to AppDirs.rootDir; no separator is added here.
        return AppDirs.rootDir + "L1.json";
    }

    /** The stand-in's factory parameters of the left-back camera. */
    static final String LB = "0.000,0.000,20,40,300,40,300,330,20,330,0.000";

    /** Installs the Echo package and starts the camera with the app's command; connects as the app does. */
    static String startCamera(Car car) throws Exception {
        // The install path is returned so callers can rebuild the same launch command and look for
        // it in the car's command log.
        String basePath = installEcho(car);
        // Uses the app's own command builder, so the camera starts exactly as MainActivity would
        // start it: Login mode, session s1.
        car.shell(MainActivity.buildCommand(basePath, "l1bg", "velsavo.com.echo.RunAVMCameraThread", "Login", "s1"));
        L1BGControl.getInst().StartReceiveYUVThread();
        // Waiting for both the connection and the first AVM picture means an activity opened
        // afterwards has a picture to load and a live camera to send parameters to.
        waitFor("calibration", () -> L1BGControl.getInst().IsConnected() && dir("AVM_0.jpg").exists());
        return basePath;
    }

    static void idle(int ms) {
        // Advances the paused main looper by ms of virtual time and runs the tasks due in that
        // span; the test thread itself does not sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Bitmap bitmap(ImageView view) {
        // Returns null when the view has no drawable. Tests clear a view and then wait for this to
        // become non-null, which marks a new picture as arrived.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static String config(String key) {
        // Reads L1.json from disk on every call, so it sees what the activity saved, not any
        // JsonConfig held in memory. A missing key gives null.
        JsonConfig cfg = new JsonConfig(l1json());
        cfg.loadFromFile();
        return cfg.getValue(key);
    }

    static void clean() {
        // Deletes both the pictures and the config, so no key or AVM file carries over between
        // tests.
        FileUtil.deleteRecursively(CalibrationActivity.calibrationDir);
        new File(l1json()).delete();
    }

    @Before
    public void cleanBefore() {
        clean();
    }

    @After
    public void stopCamera() {
        L1BGControl.getInst().ExitAVMThread();
        clean();
    }

    CalibrationActivity open() {
        // setup() runs create, start and resume and makes the activity visible, so onCreate's key
        // check has already run when this returns.
        return Robolectric.buildActivity(CalibrationActivity.class).setup().get();
    }

    Button button(CalibrationActivity a, int id) {
        return (Button) a.findViewById(id);
    }

    /** Presses the load button once it is enabled and waits for the pictures. */
    void load(CalibrationActivity a) throws Exception {
        Button next = button(a, R.id.btn_NextImg);
        // Waits until the activity enables the button, so the click happens in the state a user
        // would see.
        waitFor("calibration", next::isEnabled);
        // Clearing the adjusted picture lets the wait below tell a fresh result from one left by
        // an earlier load.
        a.adjustImageView.setImageDrawable(null);
        next.performClick();
        // The file the activity names as its original must also exist before the load counts as
        // finished.
        waitFor("calibration", () -> bitmap(a.adjustImageView) != null && new File(a.orgImagePath).exists());
        // Another second of virtual time lets posted UI updates, such as re-enabled buttons, run
        // before the caller asserts.
        idle(1000);
    }

    /** Drags corner 0 of the corner view by (dx, dy) view pixels. */
    static void dragCorner(QuadrilateralView view, float dx, float dy) {
        // Corners are held in bitmap coordinates. Mapping them through the image matrix gives the
        // view point where the touch must land to grab corner 0.
        float[] p = {view.getCorners()[0].x, view.getCorners()[0].y};
        view.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        // Sends DOWN at the corner and UP offset by (dx, dy), with no MOVE in between. The corner
        // therefore moves only if the view acts on the UP position.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy, 0));
    }

    // Without BSD_FE_LB the screen says so and opens the main screen.
    @Test
    public void withoutLeftBackKeyOpensMainScreen() {
        // No camera runs and no config exists, so BSD_FE_LB is missing when the activity opens.
        CalibrationActivity a = open();
        assertEquals("尚未配置好环视摄像头，无法进行微调", ShadowToast.getTextOfLatestToast());
        // This only shows that the activity asked to start MainActivity. It does not check that
        // the activity finished.
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Load shows the original, the corner view with the configured corners and the
    // adjusted picture; with two AVM pictures the button steps to the other one.
    @Test
    public void loadShowsPicturesAndStepsThroughAvmFiles() throws Exception {
        startCamera(startCar());
        // Copying the first picture gives a second AVM file for the next load to step to.
        Files.copy(dir("AVM_0.jpg").toPath(), dir("AVM_1.jpg").toPath());
        CalibrationActivity a = open();
        load(a);
        assertEquals(640, bitmap(a.originalImageView).getWidth());
        assertEquals(320, bitmap(a.quadrilateralView).getWidth());
        assertEquals(352, bitmap(a.adjustImageView).getWidth());
        PointF[] c = a.quadrilateralView.getCorners();
        // Corners 0 and 2 must match the corner pairs in LB (20,40 and 300,330), so the corner
        // view is built from the key on disk.
        assertArrayEquals(new float[]{20, 40, 300, 330}, new float[]{c[0].x, c[0].y, c[2].x, c[2].y}, 0);
        assertTrue(button(a, R.id.btn_SaveCalibrationArea).isEnabled());
        assertTrue(button(a, R.id.btn_ResetCalibrationArea).isEnabled());
        assertTrue(a.getCurrentAvmPath().endsWith("AVM_0.jpg"));
        assertEquals("换一张", button(a, R.id.btn_NextImg).getText().toString());

        // The second load must pick AVM_1.jpg, which shows the button walks through the files
        // rather than reloading the same one.
        load(a);
        assertTrue(a.getCurrentAvmPath().endsWith("AVM_1.jpg"));
        assertNotNull(bitmap(a.adjustImageView));
    }

    // A corner drag and the roll bar send new parameters and show new pictures; a request
    // while one runs is turned away.
    @Test
    public void adjustingSendsNewParameters() throws Exception {
        startCamera(startCar());
        CalibrationActivity a = open();
        load(a);
        Bitmap loaded = bitmap(a.adjustImageView);
        // Cleared so the wait below succeeds only when a new result is shown.
        a.adjustImageView.setImageDrawable(null);
        dragCorner(a.quadrilateralView, -10, -10);
        PointF moved = a.quadrilateralView.getCorners()[0];
        assertTrue(moved.x < 20 && moved.y < 40);
        // setProgress alone sends nothing. Calling onStopTrackingTouch through the listener
        // Robolectric recorded triggers the request, as lifting a finger would.
        a.rollSeekBar.setProgress(5);
        SeekBar.OnSeekBarChangeListener roll = shadowOf(a.rollSeekBar).getOnSeekBarChangeListener();
        roll.onStopTrackingTouch(a.rollSeekBar);
        // This toast answers the roll request: the drag's request is still running, so the roll
        // request is turned away.
        assertEquals("正在处理，请稍候", ShadowToast.getTextOfLatestToast());
        // remapRunning at 0 means nothing is in flight, so the next request will be accepted.
        waitFor("calibration", () -> bitmap(a.adjustImageView) != null && a.remapRunning == 0);
        assertEquals(moved, a.quadrilateralView.getCorners()[0]);
        Bitmap dragged = bitmap(a.adjustImageView);
        // sameAs compares pixels, so a different bitmap shows the dragged corner produced a new
        // picture.
        assertFalse(loaded.sameAs(dragged));

        a.adjustImageView.setImageDrawable(null);
        // The roll that was refused earlier is sent again with nothing running. It must be
        // accepted and give yet another picture.
        roll.onStopTrackingTouch(a.rollSeekBar);
        waitFor("calibration", () -> bitmap(a.adjustImageView) != null);
        assertFalse(dragged.sameAs(bitmap(a.adjustImageView)));
    }

    // Reset drops the key, the camera writes its factory parameters again and the
    // pictures come back from them.
    @Test
    public void resetTakesTheCamerasParametersAgain() throws Exception {
        startCamera(startCar());
        JsonConfig cfg = new JsonConfig(l1json());
        // The key is read as yaw, roll, four corner pairs, pitch. Corner 0 at x 30 instead of LB's
        // 20 shows whether the pictures come from this key or from the camera's values.
        cfg.setValue("BSD_FE_LB", "0.000,0.100,30,50,290,50,290,320,30,320,0.000");
        cfg.saveToFile(false);
        CalibrationActivity a = open();
        load(a);
        assertEquals(30, a.quadrilateralView.getCorners()[0].x, 0);
        a.adjustImageView.setImageDrawable(null);
        Button reset = button(a, R.id.btn_ResetCalibrationArea);
        reset.performClick();
        // The button is disabled right after the click and must be enabled again once the reset
        // finishes.
        assertFalse(reset.isEnabled());
        waitFor("calibration", () -> bitmap(a.adjustImageView) != null);
        idle(1000);
        assertTrue(reset.isEnabled());
        // The key on disk now equals LB exactly, so the camera wrote its values back after the
        // activity dropped the key.
        assertEquals(LB, config("BSD_FE_LB"));
        assertEquals(20, a.quadrilateralView.getCorners()[0].x, 0);
    }

    // A camera that takes the request but writes nothing cannot reset.
    @Test
    public void resetWithoutAnswerCannotReset() throws Exception {
        startCamera(startCar());
        CalibrationActivity a = open();
        load(a);
        // Kept so a silent server can take over the port the app connects to.
        int port = L1BGControl.getInst().mnPort;
        car.shell("killall l1bg");
        try (ServerSocket silent = new ServerSocket()) {
            // SO_REUSEADDR must be set before bind; it lets the bind succeed while the old
            // connection's socket lingers.
            silent.setReuseAddress(true);
            // Bind is retried until the killed process has released the port.
            waitFor("calibration", () -> {
                try {
                    silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                    return true;
                } catch (IOException stillBound) {
                    return false;
                }
            });
            // The server never calls accept or writes, but the backlog still completes the app's
            // connection, so the reset request gets no answer.
            Button reset = button(a, R.id.btn_ResetCalibrationArea);
            reset.performClick();
            waitFor("calibration", reset::isEnabled);
            assertEquals("无法重置", ShadowToast.getTextOfLatestToast());
        }
    }

    // Save stores yaw, roll, the corners and pitch under the camera's key and the camera
    // rebuilds its table.
    @Test
    public void saveStoresParametersInToCmdStringOrder() throws Exception {
        startCamera(startCar());
        CalibrationActivity a = open();
        load(a);
        // Degrees become radians with three decimals: yaw 2 gives 0.035, roll 5 gives 0.087, pitch
        // -3 gives -0.052, stored first, second and last.
        a.rollSeekBar.setProgress(5);
        a.yawSeekBar.setProgress(2);
        a.pitchSeekBar.setProgress(-3);
        button(a, R.id.btn_SaveCalibrationArea).performClick();
        // The key is already on disk right after the click; only the success toast needs waiting
        // for.
        assertEquals("0.035,0.087,20,40,300,40,300,330,20,330,-0.052", config("BSD_FE_LB"));
        waitFor("calibration", () -> "保存成功，您可以实时查看效果".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button(a, R.id.btn_SaveCalibrationArea).isEnabled());
    }

    // The spinner's positions are left-back, right-back, left-front, right-front.
    @Test
    public void spinnerPicksCameraKeyAndExample() throws Exception {
        JsonConfig cfg = new JsonConfig(l1json());
        // A valid left-back key and an empty AVM_0.jpg let the activity open without a camera.
        cfg.setValue("BSD_FE_LB", LB);
        cfg.saveToFile(false);
        dir("").mkdirs();
        dir("AVM_0.jpg").createNewFile();
        CalibrationActivity a = open();
        Spinner spinner = (Spinner) a.findViewById(R.id.Spinner_CalibrationType);
        // Indexed by spinner position. Back cameras share one example picture and front cameras
        // the other.
        int[] types = {2, 4, 3, 5};
        String[] keys = {"BSD_FE_LB", "BSD_FE_RB", "BSD_FE_LF", "BSD_FE_RF"};
        int[] examples = {R.drawable.back_example, R.drawable.back_example, R.drawable.front_example,
                R.drawable.front_example};
        // Position 0 is checked last, so every entry is reached by a real change of selection
        // rather than the initial one.
        for (int pos : new int[]{1, 2, 3, 0}) {
            spinner.setSelection(pos);
            idle(100);
            assertEquals(types[pos], a.calibrationType);
            assertEquals(keys[pos], a.calibrationKey);
            assertEquals(examples[pos], shadowOf(a.exampleImageView.getDrawable()).getCreatedFromResId());
        }
    }

    // A missing or unparsable key of the chosen camera stops the load; another can still load.
    @Test
    public void loadRefusesMissingOrBadKey() throws Exception {
        JsonConfig cfg = new JsonConfig(l1json());
        // Two numbers are too few for a parameter set, so parsing fails.
        cfg.setValue("BSD_FE_LB", "1,2");
        cfg.saveToFile(false);
        dir("").mkdirs();
        dir("AVM_0.jpg").createNewFile();
        CalibrationActivity a = open();
        Button next = button(a, R.id.btn_NextImg);
        waitFor("calibration", next::isEnabled);
        next.performClick();
        assertEquals("解析配置文件失败！当前key : BSD_FE_LB", ShadowToast.getTextOfLatestToast());
        // After a refusal the button stays enabled, so another try is possible.
        assertTrue(next.isEnabled());
        ((Spinner) a.findViewById(R.id.Spinner_CalibrationType)).setSelection(1);
        // Position 1 selects BSD_FE_RB, which is absent, so this load gives the read-failure toast
        // instead of the parse-failure one.
        idle(100);
        next.performClick();
        assertEquals("读取配置文件失败！当前Key : BSD_FE_RB", ShadowToast.getTextOfLatestToast());
        assertTrue(next.isEnabled());
    }

    // Rules of parseParams: bad fields are 0, trailing empty fields are dropped.
    @Test
    public void parseParamsTakesBadFieldsAsZero() {
        // Built without setup(), so onCreate does not run and parseParams is tested on its own.
        CalibrationActivity a = Robolectric.buildActivity(CalibrationActivity.class).get();
        // The unparsable field becomes 0 and keeps its position.
        assertArrayEquals(new double[]{0.1, 0, 3}, a.parseParams("0.1,abc,3"), 0);
        // The trailing comma adds no field, as String.split drops trailing empty strings.
        assertArrayEquals(new double[]{1, 2}, a.parseParams("1,2,"), 0);
        assertArrayEquals(new double[]{0}, a.parseParams(""), 0);
    }
}
