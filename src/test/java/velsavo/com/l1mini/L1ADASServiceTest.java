package velsavo.com.l1mini;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.Car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera overlays of IVI mode (L1ADASService) against the car stand-in. */
@Config(qualifiers = "w1920dp-h1080dp")
public class L1ADASServiceTest extends AppTest {
    static final String OPENED = "打开环视摄像头成功";
    static File madeJson, madeCalibration;
    static boolean startedReceiver;

    SharedPreferences prefs;
    L1ADASService svc;

    @Before
    public void setUp() {
        prefs = app().getSharedPreferences("L1Setting", 0);
        setUpComponents();
    }

    @After
    public void tearDown() {
        tearDownComponents();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what components of earlier tests left; starts the BSD receiver as the main screen does. */
    static void setUpComponents() {
        reset();
        startedReceiver = !L1SocketReceiver.Inst().IsInit();
        if (startedReceiver) L1SocketReceiver.Inst().Start();
    }

    /** Ends the camera link while the camera still runs; removes the files and the receiver made. */
    static void tearDownComponents() {
        reset();
        if (madeJson != null) madeJson.delete();
        if (madeCalibration != null) madeCalibration.delete();
        madeJson = madeCalibration = null;
        L1SocketReceiver r = L1SocketReceiver.Inst();
        if (startedReceiver && r._serverSocket != null) {
            r._bIsRunning = false;
            try {
                r._serverSocket.close();
            } catch (IOException ignored) {
            }
            r._serverSocket = null;
        }
    }

    static void reset() {
        L1BGControl bg = L1BGControl.getInst();
        bg.ExitAVMThread();
        try {
            if (bg.mSendbackSocket != null) bg.mSendbackSocket.close();
        } catch (IOException ignored) {
        }
        bg.mSendbackSocket = null;
        bg.mnPort = -1;
        bg.mReceiveCallback = null;
        List<Class<?>> mine = Arrays.asList(L1ADASService.class, Dashboard.class, L1_IVI_FreeWindow.class);
        L1SocketReceiver.Inst()._listMsgHandlers.removeIf(h -> mine.contains(h.getClass().getEnclosingClass()));
        L1Receiver.adasService = null;
        L1Receiver.mainActivity = null;
        L1Receiver.freeWindow = null;
    }

    /** Installs the Echo package through the car's pm and starts l1echo and l1bg with the app's command lines. */
    static void startCamera(Car car) throws Exception {
        File json = new File(STORAGE, "VelsaVo/L1.json"), cal = new File(STORAGE, "VelsaVo/Calibration");
        madeCalibration = cal.exists() ? null : cal;
        if (!json.exists()) { // a known camera: the stand-in skips its first-start set-up
            json.getParentFile().mkdirs();
            Files.write(json.toPath(), "{\"CameraID\":\"3\"}".getBytes(StandardCharsets.UTF_8));
            madeJson = json;
        }
        String base = installEcho(car);
        car.shell(MainActivity.buildCommand(base, "l1echo", "velsavo.com.echo.Echo", "Main", ""));
        car.shell(MainActivity.buildCommand(base, "l1bg", "velsavo.com.echo.RunAVMCameraThread", "Cache", "s1"));
    }

    static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
    }

    static Bitmap shown(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** Waits until the car's broadcasts reach the component. */
    static void waitForBroadcasts(Car car) throws Exception {
        waitFor("broadcast client", () -> car.event("Speed:0") == 1);
    }

    L1ADASService start() {
        return svc = Robolectric.buildService(L1ADASService.class).create().startCommand(0, 1).get();
    }

    /** Camera and service up, the camera connected and broadcasts flowing. */
    static L1ADASService startConnected(Car car) throws Exception {
        startCamera(car);
        L1ADASService s = Robolectric.buildService(L1ADASService.class).create().startCommand(0, 1).get();
        waitFor("camera", () -> ShadowToast.showedToast(OPENED));
        waitForBroadcasts(car);
        return s;
    }

    void startConnected() throws Exception {
        svc = startConnected(startCar());
    }

    void settings(Object... keyValues) {
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < keyValues.length; i += 2) e.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
        e.commit();
        if (svc != null) svc.loadSettings();
    }

    void touch(int action, float fx, float fy) {
        int[] at = new int[2];
        svc.bsdInfoLayout.getLocationOnScreen(at);
        svc.infoZoomView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                at[0] + fx * svc.infoWindowParams.width, at[1] + fy * svc.infoWindowParams.height, 0));
    }

    void tap(float fx, float fy) {
        touch(MotionEvent.ACTION_DOWN, fx, fy);
        touch(MotionEvent.ACTION_UP, fx, fy);
    }

    void event(String line, int state) throws Exception {
        assertEquals(1, car.event(line));
        waitFor(line + " -> " + state, () -> svc.currentViewType == state);
    }

    // The dimmed info window at its saved place; on connection the toast, the saved tap state and BSD on.
    @Test
    public void startShowsInfoWindowThenAppliesSavedStateOnConnection() throws Exception {
        settings("BSDInfoX", 100, "BSDInfoY", 200, "BSDInfoW", 900, "BSDInfoH", 300, "mClickViewState", 4, "BSDWarnning", 1);
        startCar();
        start();
        WindowManager.LayoutParams p = svc.infoWindowParams;
        assertEquals(Arrays.asList(svc.bsdInfoLayout), windows());
        assertEquals(Arrays.asList(0.3f, 100, 200, 900, 300), Arrays.asList(p.alpha, p.x, p.y, p.width, p.height));
        tap(0.5f, 0.1f);
        assertEquals("正在打开环视摄像头，请稍侯", ShadowToast.getTextOfLatestToast());
        startCamera(car);
        waitFor("camera", () -> ShadowToast.showedToast(OPENED));
        assertEquals(4, svc.clickViewState);
        assertEquals(4, svc.currentViewType);
        assertTrue(windows().containsAll(Arrays.asList(svc.backWindow, svc.bsdWindow, svc.bsdInfoLayout)));
        assertEquals(1f, p.alpha, 0);
        waitFor("BSD function on", () -> car.event("BSD 0,0") == 1);
    }

    // The camera's frames reach the images of the windows shown.
    @Test
    public void framesReachTheirImages() throws Exception {
        settings("mClickViewState", 0x60);
        startConnected();
        waitFor("front and forward-left frames", () -> shown(svc.frontImage) == svc.frontBitmap
                && shown(svc.forwardLeftImage) == svc.forwardLeftBitmap);
        int front = svc.frontBitmap.getPixel(10, 10);
        assertTrue(Color.blue(front) > Color.red(front) + 60); // camera F is blue, in NV21
        assertEquals(Arrays.asList(svc.bsdInfoLayout, svc.forwardWindow, svc.frontWindow), windows());
    }

    // Each frame type goes to its own image; nothing while no view is shown.
    @Test
    public void frameTypesGoToTheirImages() throws Exception {
        startConnected();
        L1BGControl.ReceiveCallback cb = L1BGControl.getInst().mReceiveCallback;
        byte[] header = new byte[32], frame = new byte[720 * 240 * 3 / 2];
        ByteUtils.writeInt(4, header, 8);
        cb.onDataReceived(header, frame, frame.length);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shown(svc.backImage));
        svc.currentViewType = 0x7;
        ImageView[] views = {svc.bsdRightImage, svc.bsdLeftImage, svc.backImage, svc.forwardRightImage,
                svc.forwardLeftImage, svc.frontImage};
        Bitmap[] bitmaps = {svc.bsdRightBitmap, svc.bsdLeftBitmap, svc.backBitmap, svc.forwardRightBitmap,
                svc.forwardLeftBitmap, svc.frontBitmap};
        int[] types = {1, 2, 4, 0x10, 0x20, 0x40};
        for (int i = 0; i < types.length; i++) {
            ByteUtils.writeInt(types[i], header, 8);
            cb.onDataReceived(header, frame, frame.length);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < types.length; i++) assertSame("type " + types[i], bitmaps[i], shown(views[i]));
    }

    // updateViewsPosition puts each feed window beside the info window and keeps them on screen.
    @Test
    public void feedWindowsAreLaidOutAroundInfo() throws Exception {
        settings("BSDInfoX", 1500, "BSDInfoY", 100);
        startConnected();
        WindowManager.LayoutParams info = svc.infoWindowParams, fwd = svc.forwardWindowParams, bsd = svc.bsdWindowParams;
        tap(0.1f, 0.1f); // forward-left alone, h = 327: forward at the top, info just below it
        assertEquals(Arrays.asList(1500, 0, 1500, 327, 1f), Arrays.asList(fwd.x, fwd.y, info.x, info.y, info.alpha));
        tap(0.5f, 0.5f); // none: info back at its saved place, dimmed
        assertEquals(Arrays.asList(1500, 100, 0.3f), Arrays.asList(info.x, info.y, info.alpha));
        tap(0.9f, 0.9f); // bsd-right alone, right below info
        assertEquals(Arrays.asList(1500, 340, 720, 327), Arrays.asList(bsd.x, bsd.y, bsd.width, bsd.height));
        tap(0.5f, 0.9f); // back and right: info moves left to fit, back below it, bsd beside
        assertEquals(Arrays.asList(873, 100, 873, 340, 1201, 340), Arrays.asList(info.x, info.y,
                svc.backWindowParams.x, svc.backWindowParams.y, bsd.x, bsd.y));
    }

    // Taps toggle views by region; the limits refuse with their toasts; accepted states are saved.
    @Test
    public void tapsToggleViewsByRegionWithinLimits() throws Exception {
        startConnected();
        float[][] taps = {{0.1f, 0.1f}, {0.9f, 0.1f}, {0.5f, 0.1f}, {0.1f, 0.9f}, {0.5f, 0.5f},
                {0.5f, 0.1f}, {0.9f, 0.1f}, {0.1f, 0.1f}};
        int[] states = {0x20, 0x30, 0x30, 0x30, 0, 0x40, 0x50, 0x70};
        String[] toasts = {null, null, "为了保证流畅度，查看正前方时只能打开两路图像", "不能同时打开前路和后路", null, null, null, null};
        for (int i = 0; i < taps.length; i++) {
            ShadowToast.reset();
            tap(taps[i][0], taps[i][1]);
            assertEquals("tap " + i, states[i], svc.currentViewType);
            assertEquals("tap " + i, states[i], prefs.getInt("mClickViewState", -1));
            assertEquals("tap " + i, toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(windows().containsAll(Arrays.asList(svc.forwardWindow, svc.frontWindow)));
        tap(0.5f, 0.5f); // the middle band clears every view
        assertEquals(Arrays.asList(svc.bsdInfoLayout), windows());
        settings("BSDWarnning", 1); // with BSD two views at most
        tap(0.5f, 0.1f);
        tap(0.9f, 0.1f);
        tap(0.1f, 0.1f);
        assertEquals("打开盲区检测时，只能同时查看两路图像", ShadowToast.getTextOfLatestToast());
        assertEquals(0x50, svc.clickViewState);
        assertEquals(0x50, prefs.getInt("mClickViewState", -1));
        tap(0.1f, 0.9f);
        tap(0.5f, 0.9f);
        assertEquals("为了保证流畅度，查看正后方时只能打开两路图像", ShadowToast.getTextOfLatestToast());
        assertEquals(0x50, svc.currentViewType);
    }

    // Drag and pinch move and size the info window, clamped and saved; a long press hides it, a feed tap shows it.
    @Test
    public void dragPinchAndLongPressMoveSizeAndHideInfo() throws Exception {
        settings("BSDInfoX", 300, "BSDInfoY", 200, "mClickViewState", 4);
        startConnected();
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        assertEquals(0, prefs.getInt("ShowBSDInfo", 1));
        assertFalse(windows().contains(svc.bsdInfoLayout));
        svc.backImage.performClick();
        assertEquals(1, prefs.getInt("ShowBSDInfo", 0));
        assertTrue(windows().contains(svc.bsdInfoLayout));
        assertEquals(4, svc.currentViewType);
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(MotionEvent.ACTION_MOVE, 0.625f, 0.75f); // 90 px right, 60 px down
        assertEquals(Arrays.asList(390, 260, 390, 260), Arrays.asList(svc.infoWindowParams.x, svc.infoWindowParams.y,
                prefs.getInt("BSDInfoX", 0), prefs.getInt("BSDInfoY", 0)));
        assertEquals(260 + 240, svc.backWindowParams.y); // the back window follows below
        touch(MotionEvent.ACTION_MOVE, -1f, -1f);
        touch(MotionEvent.ACTION_UP, -1f, -1f);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(prefs.getInt("BSDInfoX", -1), prefs.getInt("BSDInfoY", -1)));
        svc.infoZoomView.translationListener.onScale(9f);
        assertEquals(Arrays.asList(svc.infoWidthRange[1], svc.infoHeightRange[1]),
                Arrays.asList(prefs.getInt("BSDInfoW", 0), prefs.getInt("BSDInfoH", 0)));
        svc.infoZoomView.translationListener.onScale(0.1f);
        assertEquals(Arrays.asList(540, 180, 540, 180), Arrays.asList(svc.infoWindowParams.width,
                svc.infoWindowParams.height, prefs.getInt("BSDInfoW", 0), prefs.getInt("BSDInfoH", 0)));
    }

    // Gear:2 hides everything; leaving reverse (gear 2, then 1 or any other) restores the views and the info window.
    @Test
    public void reverseGearHidesViewsAndLeavingItRestores() throws Exception {
        settings("mClickViewState", 4);
        startConnected();
        assertEquals(1, car.event("Gear:2"));
        waitFor("all windows removed", () -> windows().isEmpty());
        assertTrue(svc.inReverse);
        event("Gear:1", 4);
        waitFor("info back", () -> windows().contains(svc.bsdInfoLayout));
        assertFalse(svc.inReverse);
        assertTrue(windows().containsAll(Arrays.asList(svc.backWindow, svc.bsdWindow)));
        assertEquals(1, car.event("Gear:2"));
        waitFor("all windows removed", () -> windows().isEmpty());
        event("Gear:4", 4);
        assertFalse(svc.inReverse);
    }

    // Turn signals pick turning assist up to 15 km/h and lane-change assist above, by the levels set.
    @Test
    public void turnSignalsPickAssistByLevelAndSpeed() throws Exception {
        startConnected();
        // TurningAssist, LaneChangeAssist, speed, signal, state
        Object[][] cases = {{1, 1, 10, "LT", 0x40}, {2, 1, 15, "LT", 0x20}, {3, 1, 0, "LT", 0x60},
                {2, 1, 0, "RT", 0x10}, {3, 1, 0, "RT", 0x50}, {1, 1, 20, "LT", 0x02}, {1, 2, 20, "LT", 0x06},
                {1, 1, 20, "RT", 0x01}, {1, 2, 20, "RT", 0x05}};
        for (Object[] c : cases) {
            settings("TurningAssist", c[0], "LaneChangeAssist", c[1]);
            car.event("Speed:" + c[2]);
            event(c[3] + "_ON", (Integer) c[4]);
            event(c[3] + "_OFF", 0);
        }
        settings("TurningAssist", 1, "LaneChangeAssist", 1, "SWSync", 1);
        car.event("Speed:10");
        event("LT_ON", 0x40);
        event("Speed:20", 0x02);
        event("Speed:10", 0x40);
        event("LT_OFF", 0);
        event("SWA_R", 0x01);
        event("SWA_OFF", 0);
        event("SWA_L", 0x02);
    }

    // DeepBrake, when switched on, shows the back view for 5 s, then the view before it comes back.
    @Test
    public void deepBrakeShowsBackViewForFiveSeconds() throws Exception {
        settings("mClickViewState", 0x1, "Deepbrake", 0);
        startConnected();
        assertEquals(1, car.event("DeepBrake")); // switched off: ignored, so the turn signal acts
        event("LT_ON", 0x40);
        event("LT_OFF", 0x1);
        settings("Deepbrake", 1);
        event("DeepBrake", 4);
        assertTrue(svc.deepBraking);
        assertEquals(1, car.event("DeepBrake")); // a second one while braking keeps the view to restore
        assertEquals(1, car.event("LT_ON")); // ignored while braking
        waitFor("restore", () -> svc.currentViewType == 0x1 && !svc.deepBraking);
        assertEquals(0, svc.turnSignal);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x1, svc.currentViewType);
    }

    // BSD results light the side warnings, pop up the reported side and arm the turn-signal sound.
    @Test
    public void bsdResultsLightWarningsPopUpAndSound() throws Exception {
        settings("BSDWarnning", 1, "BSD_ShowCondition", 1, "mClickViewState", 1);
        startConnected();
        assertEquals(1, car.event("BSD 1,0"));
        waitFor("left car", () -> svc.currentViewType == 3 && svc.rightWarnImage.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, svc.leftWarnImage.getVisibility());
        event("LT_ON", 0x40);
        assertTrue(shadowOf(svc.soundPool).wasResourcePlayed(R.raw.left_bsd));
        assertFalse(shadowOf(svc.soundPool).wasResourcePlayed(R.raw.right_bsd));
    }

    // Without pop-ups a result still arms the sound, and an info window hidden by a long press stays hidden.
    @Test
    public void bsdResultWithoutPopUpArmsSoundAndKeepsInfoHidden() throws Exception {
        settings("BSDWarnning", 1);
        startConnected();
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        assertEquals(1, car.event("BSD 1,0"));
        waitFor("left warning", () -> svc.sideWarnMask == 1);
        assertFalse(windows().contains(svc.bsdInfoLayout));
        assertEquals(0f, svc.infoWindowParams.alpha, 0);
        event("LT_ON", 0x40);
        assertTrue(shadowOf(svc.soundPool).wasResourcePlayed(R.raw.left_bsd));
    }

    // A second start, as by a second tap on start, keeps the one info window.
    @Test
    public void secondStartKeepsOneInfoWindow() throws Exception {
        startCar();
        ServiceController<L1ADASService> c = Robolectric.buildService(L1ADASService.class).create().startCommand(0, 1);
        svc = c.get();
        c.startCommand(0, 2);
        assertEquals(Arrays.asList(svc.bsdInfoLayout), windows());
    }
}
