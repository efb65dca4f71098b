/*
 * Runs MainActivity end to end against the car and backend that AppTest provides. The car records
 * its commands, processes and settings; the backend records its requests. Each test starts from
 * stopThreads and singleton resets, then drives the screen with clicks, callbacks and socket
 * messages. It polls background work with waitFor before checking toasts, dialogs, L1Setting
 * preferences, car commands and backend requests. The camera control, socket receiver and
 * MainActivity flags are static and outlive an activity, so they are stopped both before and after
 * every test. Teardown also deletes the config, the downloaded apk, the calibration folder and
 * this car's uploads.
 */
package velsavo.com.l1mini;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import stubs.Car;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen against the car and backend stand-ins. */
public class MainActivityTest extends AppTest {
    static final String VIN = "LSTUBCAR000000001";
    /**
     * The ID is the md5 of the VIN, characters 8 to 23 (16 hex digits), upper-cased. Tests expect
     * it as the shown head-unit code, as the session prefix and as the prefix of uploaded file
     * names.
     */
    static final String ID = FileUtil.md5(VIN).substring(8, 24).toUpperCase();

    /**
     * The backend stores received uploads here. Teardown deletes only the files that start with
     * ID.
     */
    static final File UPLOADS = new File("target/uploads");

    MainActivity activity;

    @Before
    public void resetApp() throws Exception {
        // Stopped before each test as well as after, so threads or sockets left by an earlier test
        // cannot hold ports or set flags during this one.
        stopThreads();
        L1BootServiceTest.resetSingletons();
        // Cleared so that no update result from an earlier test is present when a changelog test
        // starts.
        L1Server.Inst().mUpdateRet = null;
    }

    @After
    public void stopApp() throws Exception {
        // car is null in tests that never started one, such as those using openWithoutCar.
        if (car != null) car.stop();
        stopThreads();
        new File(AppDirs.dataDir + "L1.json").delete();
        new File(AppDirs.dataDir + "L1Mini_10026.apk").delete();
        FileUtil.deleteRecursively(CalibrationActivity.calibrationDir);
        File[] up = UPLOADS.listFiles();
        // The null check on up covers the case where the uploads folder does not exist yet.
        for (int i = 0; up != null && i < up.length; i++) if (up[i].getName().startsWith(ID)) up[i].delete();
    }

    /** Stops the camera client and the socket receiver the app leaves running. */
    static void stopThreads() throws Exception {
        L1BGControl bg = L1BGControl.getInst();
        // The run flag and port are cleared before the interrupts. Each join is bounded to 5 s, so
        // a thread that does not end cannot hang the suite.
        bg.mbIsRun = false;
        bg.mnPort = -1;
        for (Thread t : new Thread[]{bg.mReceiveYUVThread, bg.mHeartbeatThread}) {
            if (t != null) {
                t.interrupt();
                t.join(5000);
            }
        }
        // Nulled after the joins, so the next test's getInst user sees no leftover thread
        // references.
        bg.mReceiveYUVThread = bg.mHeartbeatThread = null;
        if (bg.mSendbackSocket != null) bg.mSendbackSocket.close();
        bg.mSendbackSocket = null;
        L1SocketReceiver r = L1SocketReceiver.Inst();
        r._bIsRunning = false;
        // Closing the server socket frees RECEIVER_SERVER_PORT for the next test's open().
        if (r._serverSocket != null) r._serverSocket.close();
        r._serverSocket = null;
        // An empty handler list is what socketReceiverShowsToastsAndStoresCameraId polls on to see
        // the receiver set up again.
        r._listMsgHandlers.clear();
        // initDone is the flag firstStart waits on, so it must start false in every test.
        MainActivity.initDone = false;
        MainActivity.running = false;
    }

    /** Creates the screen without its permissions (it asks and waits), then goes on as onPermissionsOk does after the expiry check. */
    MainActivity open() {
        // setup() runs create, start and resume. While permissions are pending the screen stops
        // there, so the logger and main page are brought up directly, as the permission callback
        // would.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDirs.initLogger();
        activity.createMainPage();
        return activity;
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("L1Setting", Context.MODE_PRIVATE);
    }

    static boolean commandSent(List<String> commands, String part) {
        // Matches by substring because real commands carry extra paths and arguments around the
        // part checked.
        for (String c : commands) if (c.contains(part)) return true;
        return false;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A first start on a car without Echo, with the backend at the given score, up to the end of initThread. */
    void firstStart(int score) throws Exception {
        // Reuses a car the test already started and configured;
        // firstStartOnOtherCarAsksForRapidMode sets its vehicle type first.
        if (car == null) startCar();
        startBackend(score);
        open();
        // initThread runs off the main thread, so its completion flag is polled.
        waitFor("init", () -> MainActivity.initDone);
    }

    /** A start without the car: the VIN is known from an earlier start (else login would wait for Echo). */
    MainActivity openWithoutCar() {
        // apply() writes to disk later, but SharedPreferences serves the edit from memory at once,
        // so open() already sees these values.
        prefs().edit().putString("VIN", VIN).putString("Autotype", "12").putString("DilinkVer", "Di5.0").apply();
        return open();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Advances main-looper time by 200 ms so delayed posts triggered by the click also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    // First start installs Echo, logs in, starts the camera in Login mode and ends set up.
    @Test
    public void firstStartSetsUpCarAndAccount() throws Exception {
        firstStart(0);
        assertTrue(ShadowToast.showedToast("ADB授权成功！"));
        List<String> cmds = car.commands();
        assertTrue(commandSent(cmds, "pm install -r /data/local/tmp/app_b.apk"));
        assertTrue(commandSent(cmds, "--nice-name=l1echo velsavo.com.echo.Echo"));
        assertEquals("Di5.0", prefs().getString("DilinkVer", ""));
        // The head-unit code shown is the ID derived from the VIN's md5.
        assertEquals("车机码：" + ID, text(R.id.txt_AndroidID));
        assertEquals("0", text(R.id.txt_MemberScore));
        assertEquals("12", prefs().getString("Autotype", ""));
        assertEquals(1, prefs().getInt("UploadVIN", 0));
        // Exactly one VIN upload must reach the backend, and UploadVIN 1 marks it done for later
        // starts.
        assertEquals(1, backend.requests.stream().filter(r -> r.contains("t=V&v=" + VIN)).count());
        // The camera thread starts in Login mode with a session that begins with the ID and an
        // underscore.
        assertTrue(commandSent(cmds, "RunAVMCameraThread /data/app/velsavo.com.echo-1/lib/arm64 Login " + ID + "_"));
        // The camera ID arrives later as a CID message, so the stored value is polled.
        waitFor("CID toast", () -> prefs().getInt("CameraID", 0) == 4);
        assertTrue(ShadowToast.showedToast("适配360环视成功"));
        // On Di5.0 the first-run prompt is the channel order dialog; compare the Di4.0 case below.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChannelOrderDialog);
        assertEquals(0, prefs().getInt("FirstRun", 1));
        assertEquals("车型：12  Di5.0", text(R.id.txt_VehicleType));
        assertTrue(activity.findViewById(R.id.btn_Start).isEnabled());
        waitFor("camera connection", () -> L1BGControl.getInst().IsConnected());
        // InitVer records the version that finished setup, the same 10025 the changelog shows as
        // current.
        assertEquals(10025, prefs().getInt("InitVer", 0));
    }

    // On a car other than Di5.0 the first-run prompt is the rapid-mode dialog.
    @Test
    public void firstStartOnOtherCarAsksForRapidMode() throws Exception {
        // The vehicle-type event is sent before firstStart so detection sees Di4.0; firstStart
        // then reuses this car.
        startCar().event("prop.ro.vehicle.type:Di4.0");
        firstStart(0);
        assertEquals("Di4.0", prefs().getString("DilinkVer", ""));
        assertEquals("请将L1Mini添加到白名单中，否则无法后台运行", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ChannelOrderDialog);
        assertEquals(0, prefs().getInt("FirstRun", 1));
    }

    // A later start finds Echo, takes today's session from the cache and starts the camera in Cache mode.
    @Test
    public void laterStartUsesCachedSession() throws Exception {
        startCar();
        startBackend(0);
        installEcho(car);
        // The session is ID, underscore, today's date, 080000, then _7. Stored as "session;10",
        // the part after the semicolon is the score that shows as 10, and today's date makes it
        // usable as today's cache.
        String session = ID + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "080000_7";
        prefs().edit().putString("VIN", VIN).putString("Autotype", "12").putString("DilinkVer", "Di5.0")
                .putInt("FirstRun", 0).putInt("UploadVIN", 1).putString("Session", session + ";10").apply();
        AppDirs.initLogger();
        // CameraID 3 goes into L1.json, which teardown deletes.
        JsonConfig cfg = new JsonConfig(AppDirs.dataDir + "L1.json");
        cfg.setValue("CameraID", "3");
        cfg.saveToFile(false);
        // Only commands issued after this point count, because installEcho sent its own.
        int before = car.commands().size();
        open();
        waitFor("start button", () -> activity.findViewById(R.id.btn_Start).isEnabled());
        List<String> cmds = car.commands().subList(before, car.commands().size());
        assertTrue(commandSent(cmds, "pm path velsavo.com.echo"));
        assertFalse(commandSent(cmds, "pm install"));
        assertTrue(commandSent(cmds, "RunAVMCameraThread /data/app/velsavo.com.echo-1/lib/arm64 Cache " + session));
        assertEquals("10", text(R.id.txt_MemberScore));
        assertEquals("车机码：" + ID, text(R.id.txt_AndroidID));
        // No backend request at all: login, VIN upload and score all come from the stored values.
        assertTrue(backend.requests.isEmpty());
        waitFor("init", () -> MainActivity.initDone);
    }

    // Each setting is stored under its key, shows its text and picture, reaches Echo and a running L1ADASService or Dashboard.
    @Test
    public void settingsAreStoredShownAndSent() throws Exception {
        firstStart(0);
        waitFor("ui ready", () -> activity.uiReady);
        // Built but not created. Only preferences is set, and the service is registered as the
        // receiver's target so setting changes reach it.
        L1ADASService adas = Robolectric.buildService(L1ADASService.class).get();
        adas.preferences = prefs();
        L1Receiver.adasService = adas;
        try {
            // Each row gives the spinner id, the preference key, the position to select, the
            // expected introduction prefix, the picture caption and the picture resource (0 means
            // no drawable).
            Object[][] spinners = {
                    {R.id.Spinner_BSD_ShowCondition, "BSD_ShowCondition", 1, "当侧面有车辆时，将会显示", "后方来车时，悬浮窗上会显示，同时弹出对应方向的图像", R.drawable.bsd_show_condition},
                    {R.id.Spinner_BSDWarnning, "BSDWarnning", 1, "当侧面有车辆时，打转向灯", "如果在打转向灯时后方有车，将会发出声音提醒", 0},
                    {R.id.Spinner_TurningAssist, "TurningAssist", 2, "车速低于15时", "显示转向侧图像，可以看到轮子前方的情况，防止剐蹭", R.drawable.ta_side},
                    {R.id.Spinner_LaneChangeAssist, "LaneChangeAssist", 2, "车速高于15时", "同时显示正后方和转向侧图像，可以看到后视镜盲区", R.drawable.lc_back_side},
                    {R.id.Spinner_Deepbrake, "Deepbrake", 3, "深踩刹车时", "", 0},
                    {R.id.Spinner_ReverseGearShow, "ReverseGearShow", 0, "倒挡时", "", 0},
                    {R.id.Spinner_Boot, "BootSetting", 0, "设置自动重启", "", 0},
                    {R.id.Spinner_SWSync, "SWSync", 1, "转动方向盘时", "", 0}};
            for (Object[] row : spinners) {
                Spinner sp = activity.findViewById((Integer) row[0]);
                sp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                // A touch without a change of selection must leave the stored value equal to the
                // position shown.
                assertEquals(row[1].toString(), sp.getSelectedItemPosition(), prefs().getInt((String) row[1], -1)); // a touch keeps the shown value
                sp.setSelection((Integer) row[2], true);
                // The selection listener runs once the looper is idled, and only then is the
                // preference checked.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(row[1].toString(), row[2], prefs().getInt((String) row[1], -1));
                assertTrue(row[1].toString(), text(R.id.txt_Function_Introduce).startsWith((String) row[3]));
                assertEquals(row[4], text(R.id.txt_Img_Introduce));
                Drawable d = activity.imgIntro.getDrawable();
                // A missing drawable is compared as 0, so rows without a picture pass.
                assertEquals(row[1].toString(), row[5], d == null ? 0 : shadowOf(d).getCreatedFromResId());
            }
            // After the SWSync row, the steering-wheel panel must be in the right layout and
            // visible.
            assertSame(activity.rightLayout, activity.swaLayout.getParent());
            assertEquals(View.VISIBLE, activity.swaLayout.getVisibility());
            // Values from the TurningAssist row (2) and Deepbrake row (3) reached the registered
            // service.
            assertEquals(2, adas.turningAssistLevel);
            assertEquals(3, adas.deepBrakeEnabled);

            click(R.id.radioDashboard);
            assertEquals(1, prefs().getInt("WorkMode", 0));
            assertTrue(text(R.id.txt_Function_Introduce).startsWith("当您的爱车支持仪表盘投屏时"));
            ((CheckBox) activity.findViewById(R.id.checkbox_dashboard_left)).setChecked(true);
            ((CheckBox) activity.findViewById(R.id.checkbox_dashboard_right)).setChecked(true);
            click(R.id.btn_SetDashboard);
            // The stored DashboardShow reflects both checkboxes at the moment of the click.
            assertEquals(7, prefs().getInt("DashboardShow", 0));
            ((CheckBox) activity.dashboardSettingLayout.findViewById(R.id.checkbox_dashboard_sr)).setChecked(true);
            assertEquals(1, prefs().getInt("DashboardSR", 0));
            assertEquals(View.VISIBLE, activity.dashboardSettingLayout.findViewById(R.id.txt_dashboard_sr).getVisibility());
            click(R.id.radioIVI);
            assertEquals(0, prefs().getInt("WorkMode", 1));
            assertTrue(text(R.id.txt_Function_Introduce).startsWith("在桌面显示一个悬浮窗"));

            // a running Dashboard (with no ADAS service) takes the spinners' and the seek bars' new values
            L1Receiver.adasService = null;
            // Fully set up so it is reachable as the running dashboard. The finally block clears
            // Dashboard.instance.
            Dashboard dash = Robolectric.buildActivity(Dashboard.class).setup().get();
            ((Spinner) activity.findViewById(R.id.Spinner_TurningAssist)).setSelection(1, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, dash.turningAssist);

            // Each row gives the layout holding the bar, the seek bar id, the preference key and
            // the progress to set.
            Object[][] bars = {{activity.dashboardSettingLayout, R.id.SB_dashboard_Y, "DashboardY", 55},
                    {activity.dashboardSettingLayout, R.id.SB_dashboard_resize, "DashboardResize", 80},
                    {activity.swaLayout, R.id.SB_SWAThreshold, "SWAThreshold", 25}};
            for (Object[] row : bars) {
                SeekBar sb = ((View) row[0]).findViewById((Integer) row[1]);
                sb.setProgress((Integer) row[3]);
                // setProgress alone stores nothing, so the stop-tracking callback is called as
                // releasing a drag would.
                shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
                assertEquals(row[3], prefs().getInt((String) row[2], -1));
            }
            assertEquals("偏转大于25度时，触发转向联动", ((TextView) activity.swaLayout.findViewById(R.id.txt_SWAThreshold)).getText().toString());
            // The threshold also reaches the car's settings, as a string.
            assertEquals("25", car.settings().get("SWAThreshold"));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dash.rootLayout.getLayoutParams();
            View parent = (View) dash.rootLayout.getParent();
            // topMargin is DashboardY in dp converted to pixels: 55 times the display density,
            // truncated to int.
            assertEquals((int) (55 * dash.getResources().getDisplayMetrics().density), lp.topMargin);
            // The width is applied after layout, so it is polled. It must be 80% of the parent
            // width with integer division, e.g. a parent of 1000 gives 800.
            waitFor("resize", () -> parent.getWidth() > 0 && lp.width == parent.getWidth() * 80 / 100);
        } finally {
            // The static targets are cleared even when an assertion fails, so later tests do not
            // send settings to this test's service or dashboard.
            L1Receiver.adasService = null;
            Dashboard.instance = null;
            L1BGControl.getInst().mReceiveCallback = null;
        }
    }

    // With the backend's score of 0 the start is refused and nothing starts.
    @Test
    public void startRefusedWithoutPoints() throws Exception {
        firstStart(0);
        click(R.id.btn_Start);
        assertTrue(ShadowToast.showedToast("积分不够，无法启动！"));
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(activity.findViewById(R.id.btn_Start).isEnabled());
        // Gives any background start work time to issue commands before the test checks that none
        // did.
        Thread.sleep(300);
        assertFalse(commandSent(car.commands(), "Dashboard"));
        assertTrue(car.settings().isEmpty());
    }

    // A paid account in IVI mode sends the settings to Echo and starts L1ADASService.
    @Test
    public void paidStartInIviModeStartsAdasService() throws Exception {
        firstStart(10);
        assertEquals("10", text(R.id.txt_MemberScore));
        click(R.id.btn_Start);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(L1ADASService.class.getName(), service.getComponent().getClassName());
        // Exactly two settings are pushed with untouched preferences, Deepbrake and SWAThreshold,
        // with the values checked below.
        waitFor("settings on Echo", () -> car.settings().size() == 2);
        assertEquals("40", car.settings().get("Deepbrake"));
        assertEquals("15", car.settings().get("SWAThreshold"));
        // The start button stays disabled once a start has gone through.
        assertFalse(activity.findViewById(R.id.btn_Start).isEnabled());
    }

    // A paid account in dashboard mode saves DashboardShow and starts Dashboard on the instrument display.
    @Test
    public void paidStartInDashboardModeStartsDashboard() throws Exception {
        firstStart(10);
        click(R.id.radioDashboard);
        assertEquals(1, prefs().getInt("WorkMode", 0));
        click(R.id.btn_Start);
        // With no dashboard checkbox touched, starting stores DashboardShow 2.
        assertEquals(2, prefs().getInt("DashboardShow", 0));
        // Polled because the car command is sent asynchronously after the click.
        waitFor("Dashboard command", () -> commandSent(car.commands(),
                "am start-activity -S -W --windowingMode 5 --display -1 velsavo.com.l1mini/velsavo.com.l1mini.Dashboard"));
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(activity.findViewById(R.id.btn_Start).isEnabled());
    }

    // The dashboard button shows the position panel and starts Dashboard once.
    @Test
    public void dashboardButtonShowsPanelAndStartsOnce() throws Exception {
        firstStart(0);
        click(R.id.btn_SetDashboard);
        // The second click must not issue a second start command; the frequency check below proves
        // only one was sent.
        click(R.id.btn_SetDashboard);
        assertSame(activity.rightLayout, activity.dashboardSettingLayout.getParent());
        assertEquals(View.VISIBLE, activity.dashboardSettingLayout.getVisibility());
        String cmd = "am start-activity -W --display 1 velsavo.com.l1mini/velsavo.com.l1mini.Dashboard";
        waitFor("Dashboard command", () -> car.commands().contains(cmd));
        // Waits a little longer so that a late duplicate command would be caught.
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(car.commands(), cmd));
    }

    /** Clicks Exit with System.exit trapped; returns the car's commands at the moment the app would end. */
    List<String> exit() {
        return exit(() -> activity.findViewById(R.id.btn_Exit).performClick());
    }

    /** Runs the action with System.exit trapped; returns the car's commands (null without a car) at the moment the app would end. */
    List<String> exit(Runnable action) {
        // A temporary security manager turns System.exit into a SecurityException, and its
        // checkExit snapshots the car's commands at that moment. All other permission checks are
        // allowed, so the app runs unhindered.
        SecurityManager old = System.getSecurityManager();
        List<List<String>> atExit = new ArrayList<List<String>>();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                atExit.add(car == null ? null : car.commands());
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Reaching this line means the action never called System.exit.
            fail("the app did not end");
        } catch (SecurityException expected) {
        } finally {
            // The previous manager is restored even if the action threw something else.
            System.setSecurityManager(old);
        }
        assertTrue(activity.isFinishing());
        // Only the snapshot from the first exit call is returned.
        return atExit.get(0);
    }

    // A refused permission only warns, and the start goes on to its checks (outside 2025 the expiry check ends it).
    @Test
    public void refusedPermissionStillGoesOn() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the callback with the permission denied. exit(Runnable) fails the test unless the
        // callback goes on to System.exit.
        exit(() -> activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED}));
        assertTrue(ShadowToast.showedToast("某些权限被拒绝，功能可能受限"));
    }

    // Exit with BootSetting 0 ends the camera and Echo on the car before the app ends.
    @Test
    public void exitStopsCameraAndEcho() throws Exception {
        firstStart(0);
        // BootSetting 0 makes Exit also kill l1echo.
        prefs().edit().putInt("BootSetting", 0).apply();
        List<String> cmds = exit();
        assertTrue(commandSent(cmds, "killall l1bg"));
        assertTrue(commandSent(cmds, "killall l1echo"));
    }

    // With the default BootSetting Echo keeps running after Exit.
    @Test
    public void exitKeepsEchoByDefault() throws Exception {
        firstStart(0);
        int before = car.commands().size();
        // Keeps only the commands issued by Exit itself, from the snapshot taken at exit.
        List<String> cmds = exit().subList(before, car.commands().size());
        assertEquals(Arrays.asList("killall l1bg"), cmds);
        assertTrue(car.processes().contains("l1echo"));
    }

    /** Opens the upload dialog, fills it and presses its button; returns the button. */
    Button upload(String issue, String model) {
        click(R.id.btn_UploadLog);
        // Fragment transactions are committed asynchronously; executing them now makes the dialog
        // findable by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UploadLogDialogFragment");
        Dialog d = f.getDialog();
        ((EditText) d.findViewById(R.id.et_issue_description)).setText(issue);
        ((EditText) d.findViewById(R.id.et_vehicle_model)).setText(model);
        Button b = d.findViewById(R.id.btn_upload);
        b.performClick();
        return b;
    }

    // The log folder with a.txt is zipped and stored by the backend; the AVM picture goes once.
    @Test
    public void uploadLogSendsZipAndAvmPicture() throws Exception {
        firstStart(0);
        upload("画面卡顿", "汉EV");
        // Both the success toast and UploadAVM 1 are awaited; the latter shows that the AVM
        // picture was sent.
        waitFor("upload", () -> ShadowToast.showedToast("上传成功") && prefs().getInt("UploadAVM", 0) == 1);
        File zip = null;
        // The zip is named with the ID and then autotype 12; if several match, the last one listed
        // is used.
        for (File f : UPLOADS.listFiles()) if (f.getName().startsWith(ID + "_12_") && f.getName().endsWith(".zip")) zip = f;
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry a = z.getEntry("a.txt");
            // a.txt holds the issue text and the vehicle model in this fixed layout.
            assertArrayEquals("问题\n画面卡顿\n\n\n车型：汉EV".getBytes(), z.getInputStream(a).readAllBytes());
        }
        // The picture name is built from the ID, the autotype and DilinkVer, with its dot as an
        // underscore.
        assertTrue(new File(UPLOADS, ID + "_12_Di5_0.jpg").isFile());
        int posts = backend.requests.size();
        // A second upload with empty fields must add exactly one request, since UploadAVM is
        // already 1 and the picture is not sent again.
        Button b = upload("", "");
        waitFor("second upload", () -> b.isEnabled() && backend.requests.size() == posts + 1);
        // Waits a little longer so that a late extra request would be counted.
        Thread.sleep(300);
        assertEquals(posts + 1, backend.requests.size());
    }

    // With the backend down the upload fails and the button works again.
    @Test
    public void uploadLogFailsWithBackendDown() throws Exception {
        openWithoutCar();
        Button b = upload("x", "");
        // The button is disabled while the upload is in progress and comes back after the failure.
        assertFalse(b.isEnabled());
        waitFor("failure", () -> b.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上传失败"));
    }

    // A VIN upload that does not reach the backend is not taken as done.
    @Test
    public void vinUploadFailsWithBackendDown() throws Exception {
        startBackend(0);
        // Login succeeds while the backend is up; the backend is then stopped and set to null
        // before the VIN upload is tried.
        assertTrue(L1Server.Inst().Login(ID));
        backend.stop();
        backend = null;
        assertFalse(L1Server.Inst().UploadVIN(VIN));
    }

    /** Opens the changelog dialog. */
    Dialog changelog() {
        click(R.id.btn_Changelog);
        return ShadowDialog.getLatestDialog();
    }

    // The changelog finds the newer version, downloads it to dataDir and refuses it (not this app signed by its key).
    @Test
    public void changelogFindsAndRefusesForeignUpdate() throws Exception {
        startBackend(0);
        openWithoutCar();
        // With the install right granted, the check goes straight to the backend.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Dialog d = changelog();
        assertTrue(d.isShowing());
        TextView log = d.findViewById(R.id.changelog);
        assertTrue(log.getText().toString().startsWith("版本 10025\n"));
        assertEquals("当前版本：10025", ((TextView) d.findViewById(R.id.changelog_curver)).getText().toString());
        Button check = d.findViewById(R.id.changelog_checkVersion);
        check.performClick();
        // The button label changes once the backend reports version 10026.
        waitFor("new version", () -> check.getText().toString().equals("下载新版本"));
        assertTrue(log.getText().toString().startsWith("最新版本 ： 10026"));
        check.performClick();
        File apk = new File(AppDirs.dataDir + "L1Mini_10026.apk");
        byte[] expected = Files.readAllBytes(new File("stubs/update.bin").toPath());
        // The download counts as complete when its size matches the backend's file.
        waitFor("download", () -> apk.isFile() && apk.length() == expected.length);
        waitFor("refusal", () -> ShadowToast.showedToast("安装失败"));
        // The refused apk is deleted and the button can be used again.
        assertFalse(apk.exists());
        assertTrue(check.isEnabled());
        assertFalse(ShadowToast.showedToast("安装成功"));
    }

    // An update signed by the app's own key goes to the installer.
    @Test
    public void changelogInstallsOwnSignedUpdate() throws Exception {
        startBackend(0);
        openWithoutCar();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.setCanRequestPackageInstalls(true);
        // The installed app and the archive info for the download path get the same signature
        // bytes, so the signature comparison matches.
        Signature[] own = {new Signature("0a0b0c")};
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = own;
        PackageInfo update = new PackageInfo();
        update.packageName = activity.getPackageName();
        update.signatures = own;
        pm.setPackageArchiveInfo(AppDirs.dataDir + "L1Mini_10026.apk", update);
        Button check = changelog().findViewById(R.id.changelog_checkVersion);
        check.performClick();
        waitFor("new version", () -> check.getText().toString().equals("下载新版本"));
        check.performClick();
        waitFor("install", () -> ShadowToast.showedToast("安装成功"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(install.getAction())) install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(AppDirs.dataDir + "L1Mini_10026.apk").isFile());
    }

    // With no newer version on the backend the changelog says so.
    @Test
    public void changelogSaysLatest() throws Exception {
        File dir = new File("target/h4-stubs");
        dir.mkdirs();
        // Writes an update.txt naming version 10025, equal to the current version. stubs.dir
        // points the backend at this folder only while it starts.
        Files.write(new File(dir, "update.txt").toPath(), "version=10025\nfile=update.bin\n".getBytes(StandardCharsets.UTF_8));
        Files.copy(new File("stubs/update.bin").toPath(), new File(dir, "update.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("stubs.dir", dir.getPath());
        try {
            startBackend(0);
        } finally {
            System.clearProperty("stubs.dir");
        }
        openWithoutCar();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Button check = changelog().findViewById(R.id.changelog_checkVersion);
        check.performClick();
        waitFor("answer", () -> ShadowToast.showedToast("已经是最新版本"));
        assertEquals("检查新版本", check.getText().toString());
    }

    // With the backend down the check says it cannot connect.
    @Test
    public void changelogCannotConnect() throws Exception {
        openWithoutCar();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        changelog().findViewById(R.id.changelog_checkVersion).performClick();
        waitFor("answer", () -> ShadowToast.showedToast("无法连接服务器，请稍候再试"));
    }

    // Without the right to install packages the check first asks for it.
    @Test
    public void changelogAsksForInstallRight() throws Exception {
        startBackend(0);
        openWithoutCar();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        changelog().findViewById(R.id.changelog_checkVersion).performClick();
        // The settings screen for unknown sources is opened instead of querying the backend.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).peekNextStartedActivity().getAction());
        assertTrue(ShadowToast.showedToast("请同意授权后，再点击一次"));
        Thread.sleep(300);
        // After a pause, no update request may have reached the backend.
        assertFalse(backend.requests.contains("/update?s=l1mini"));
    }

    // Help opens with its picture and closes; on a landscape head unit the close button stays on the screen.
    @Test
    @Config(qualifiers = "w1920dp-h1080dp")
    public void helpOpensAndCloses() {
        openWithoutCar();
        click(R.id.btn_Help);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View close = d.findViewById(R.id.btn_HelpClose);
        LinearLayout help = (LinearLayout) close.getParent();
        assertEquals(R.drawable.main_help, shadowOf(((android.widget.ImageView) help.getChildAt(0)).getDrawable()).getCreatedFromResId());
        int[] at = new int[2];
        close.getLocationOnScreen(at);
        assertTrue(close.getHeight() > 0);
        // Under the landscape qualifier, the bottom of the close button must lie within the screen
        // height in pixels.
        assertTrue(at[1] + close.getHeight() <= close.getResources().getDisplayMetrics().heightPixels);
        close.performClick();
        assertFalse(d.isShowing());
    }

    /** One message to the app's receiver as the car's processes send it. */
    static void sendToReceiver(int type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket("127.0.0.1", L1SocketReceiver.RECEIVER_SERVER_PORT)) {
            // Frame layout: a 4-byte length of the UTF-8 text, a 4-byte type, 8 zero bytes, then
            // the text. ByteBuffer writes big-endian, so "hello" gives 21 bytes with a length
            // field of 5.
            s.getOutputStream().write(ByteBuffer.allocate(16 + b.length).putInt(b.length).putInt(type).put(new byte[8]).put(b).array());
        }
    }

    // The socket receiver shows Toast messages and stores the camera ID of a CID message.
    @Test
    public void socketReceiverShowsToastsAndStoresCameraId() throws Exception {
        openWithoutCar();
        // Registered handlers show that the receiver is up.
        waitFor("receiver", () -> !L1SocketReceiver.Inst()._listMsgHandlers.isEmpty());
        // The receiver's server socket must be bound to a loopback address.
        assertTrue(L1SocketReceiver.Inst()._serverSocket.getInetAddress().isLoopbackAddress());
        sendToReceiver(L1SocketReceiver.MessageType.Toast.ordinal(), "hello");
        waitFor("toast", () -> ShadowToast.showedToast("hello"));
        sendToReceiver(L1SocketReceiver.MessageType.Toast.ordinal(), "CID:5");
        // CID:5 is expected to be stored as CameraID 6.
        waitFor("CID", () -> prefs().getInt("CameraID", 0) == 6);
        waitFor("toast", () -> ShadowToast.showedToast("适配360环视成功"));
    }

    // Started by BootActivity, the screen goes to the background.
    @Test
    public void bootStartGoesToBackground() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("start", "BootActivity");
        activity = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // The move to the background is delayed: it has not happened right after setup, but has
        // after 600 ms of looper time.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(activity.startHandled);
    }

    // Calibration without a camera connection says so and opens nothing.
    @Test
    public void calibrationNeedsCamera() {
        openWithoutCar();
        click(R.id.btn_Calibration);
        assertTrue(ShadowToast.showedToast("尚未启动全景摄像头，请稍候再试"));
        Intent next;
        // Drains every started activity and checks that none is CalibrationActivity.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            assertNotEquals(CalibrationActivity.class.getName(), String.valueOf(next.getComponent()));
        }
    }

    // With phone_test.txt the screen shows its controls without the car (its download is kept off the network here).
    @Test
    public void phoneTestModeShowsControlsWithoutCar() throws Exception {
        File flag = new File(STORAGE, "phone_test.txt");
        // An empty phone_test.txt in STORAGE turns on test mode.
        Files.write(flag.toPath(), new byte[0]);
        OkHttpClient client = L1Server.Inst().mHTTPClient;
        List<String> hosts = new CopyOnWriteArrayList<String>();
        // The DNS hook records each host and then fails, so the test-mode download proves it was
        // tried but never reaches the network.
        L1Server.Inst().mHTTPClient = client.newBuilder().dns(h -> {
            hosts.add(h);
            throw new UnknownHostException(h);
        }).build();
        try {
            open();
            assertTrue(activity.testMode);
            assertTrue(activity.uiInitialized);
            assertNotNull(activity.findViewById(R.id.btn_UploadLog));
            assertTrue(text(R.id.txt_Function_Introduce).startsWith("在桌面显示一个悬浮窗"));
            // In test mode the socket receiver is not started.
            assertFalse(L1SocketReceiver.Inst().IsInit());
            waitFor("test-mode download", () -> !hosts.isEmpty());
            assertFalse(new File(STORAGE, "L1Mini.apk").exists());
        } finally {
            flag.delete();
            // The original client is restored even if an assertion fails.
            L1Server.Inst().mHTTPClient = client;
        }
    }
}
