/*
 * Checks the boot service against a Car and a local backend by starting it with the "start"="echo"
 * extra and then reading the car's commands, processes and settings, the backend's requests, the
 * "L1Setting" preferences and the toasts shown. Before each test the static boot, Echo, ADB and
 * login state is cleared and L1.json and Calibration are recorded; after it the state is cleared
 * again and the recorded files are put back. Some tests instead build the service without creating
 * it and call its parsing and settings methods directly.
 */
package velsavo.com.l1mini;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.Car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** L1BootService against the car and backend stand-ins. */
public class L1BootServiceTest extends AppTest {
    /**
     * The login key is the uppercased characters 8 to 23 of this VIN's MD5; the boot test expects
     * it in the backend's login request and as the main screen's androidId.
     */
    static final String VIN = "LSTUBCAR000000001";

    SharedPreferences prefs;
    /**
     * Taken in reset, before the test runs, so it records the files as they were before any camera
     * start rewrites them.
     */
    Runnable restoreCameraFiles;

    @Before
    public void reset() throws Exception {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("L1Setting", 0);
        // Clears first so a test never starts already booted or with a connection another test
        // opened.
        resetSingletons();
        restoreCameraFiles = keepCameraFiles();
    }

    @After
    public void cleanUp() throws Exception {
        resetSingletons();
        restoreCameraFiles.run();
    }

    /** The boot's static state: not booted, no main screen, no Echo or ADB connection, no login. */
    static void resetSingletons() throws Exception {
        L1BootService.booted = false;
        L1BootService.mainActivity = null;
        L1EchoControl.Inst()._socketEcho = null;
        ADBHelper.Inst().connection = null;
        // mLastLogin cannot be reached from the test, so it is set to 0 through reflection.
        Field last = L1Server.class.getDeclaredField("mLastLogin");
        last.setAccessible(true);
        last.setLong(L1Server.Inst(), 0);
        L1Server.Inst().mUserInfo = null;
    }

    /** Starts l1bg on the car and connects the app's camera client to it. */
    static void startCamera(Car car) throws Exception {
        // The command is built by MainActivity.buildCommand, like the app's own; the client thread
        // then connects, and the wait holds until it has.
        car.shell(MainActivity.buildCommand(installEcho(car), "l1bg", "velsavo.com.echo.RunAVMCameraThread", "test", "S_1_1"));
        L1BGControl.getInst().StartReceiveYUVThread();
        waitFor("camera connected", () -> L1BGControl.getInst().IsConnected());
    }

    /** L1.json and Calibration/ as they are now; the runnable puts them back after a camera's first start. */
    static Runnable keepCameraFiles() throws Exception {
        final File json = new File(AppDirs.rootDir, "L1.json"), cal = new File(AppDirs.rootDir, "Calibration");
        // A null here marks L1.json as absent, which makes the runnable delete it instead of
        // rewriting it.
        final byte[] saved = json.isFile() ? Files.readAllBytes(json.toPath()) : null;
        final boolean hadCal = cal.exists();
        return () -> {
            try {
                if (saved != null) Files.write(json.toPath(), saved);
                else json.delete();
                // Calibration is removed only when it did not exist before; a folder that was
                // already there is left as the test left it.
                if (!hadCal) {
                    FileUtil.deleteRecursively(cal.getPath());
                    cal.delete();
                }
            } catch (Exception e) {
                // Runnable.run cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        };
    }

    void startService() {
        Context app = RuntimeEnvironment.getApplication();
        // A single startCommand runs onStartCommand once with the "echo" start extra.
        Robolectric.buildService(L1BootService.class, new Intent(app, L1BootService.class).putExtra("start", "echo"))
                .create().startCommand(0, 1);
    }

    // Paid account, work mode 0: login, Echo, camera with the session, settings, IVI mode.
    @Test
    public void bootStartsEchoCameraAndIviMode() throws Exception {
        final Car car = startCar();
        installEcho(car);
        // The backend gives score 10 here, which is why "Session" must end in ";10" and "Score"
        // must be 10.
        startBackend(10);
        prefs.edit().putInt("InitVer", 10025).putString("VIN", VIN).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        L1BootService.setMainActivity(main);

        startService();
        waitFor("ADAS service started", () -> car.commands().contains("am startservice -n velsavo.com.l1mini/.L1ADASService"));
        // The session ID is read back from the login result, so the checks below hold for whatever
        // ID the backend issued.
        String session = L1Server.Inst().GetUSerInfo().getSessionID();
        String loginKey = FileUtil.md5(VIN).substring(8, 24).toUpperCase();
        assertTrue(backend.requests.contains("/login/?u=" + loginKey));
        assertEquals(session + ";10", prefs.getString("Session", ""));
        assertEquals(10, prefs.getInt("Score", 0));
        assertTrue(car.processes().contains("l1echo"));
        assertTrue(car.processes().contains("l1bg"));
        boolean withSession = false;
        // The session must appear with a space on each side in the l1bg launch line, that is, as
        // an argument of its own.
        for (String c : car.commands()) withSession |= c.contains("--nice-name=l1bg") && c.contains(" " + session + " ");
        assertTrue(withSession);
        // The settings reach the car asynchronously, so they are polled rather than read once.
        waitFor("settings sent", () -> "40".equals(car.settings().get("Deepbrake")) && "15".equals(car.settings().get("SWAThreshold")));
        assertEquals(loginKey, main.androidId);
        assertEquals(10, main.score);
    }

    // The points check: the backend's unpaid score stops the boot before the camera.
    @Test
    public void unpaidAccountStopsBeforeCamera() throws Exception {
        final Car car = startCar();
        installEcho(car);
        startBackend(0);
        prefs.edit().putInt("InitVer", 10025).putString("VIN", VIN).commit();

        startService();
        waitFor("积分不足", () -> ShadowToast.showedToast("积分不足"));
        // l1echo runs but l1bg does not, so the points check sits after the Echo start and before
        // the camera and the ADAS service.
        assertTrue(car.processes().contains("l1echo"));
        assertFalse(car.processes().contains("l1bg"));
        for (String c : car.commands()) {
            assertFalse(c, c.contains("--nice-name=l1bg") || c.contains("L1ADASService"));
        }
    }

    // InitVer other than 10025 stops after ADB; no VIN (and no car) says so.
    @Test
    public void stopsWithoutInitVerOrVin() throws Exception {
        Car car = startCar();
        // Only the VIN is saved, without InitVer, so the boot must stop before it asks the car for
        // the Echo package path.
        prefs.edit().putString("VIN", VIN).commit();
        startService();
        waitFor("no InitVer", () -> ShadowToast.showedToast("L1Mini 自启动失败，请先进入一次主界面进行初始化"));
        assertFalse(car.commands().contains("pm path velsavo.com.echo"));

        // With the car stopped and the ADB connection and booted flag cleared, the second start
        // runs the whole boot again.
        car.stop();
        ADBHelper.Inst().connection = null;
        L1BootService.booted = false;
        prefs.edit().remove("VIN").putInt("InitVer", 10025).commit();
        startService();
        waitFor("no VIN", () -> ShadowToast.showedToast("无法获取车机码"));
        // With no car, both the missing-VIN toast and the ADB failure toast are expected.
        waitFor("no ADB", () -> ShadowToast.showedToast("L1Mini ADB初始化失败，请重新授权"));
    }

    // No Echo package on the car: Echo never answers, the boot stops before the camera.
    @Test
    public void noEchoStopsBeforeCamera() throws Exception {
        final Car car = startCar();
        prefs.edit().putInt("InitVer", 10025).commit();
        startService();
        waitFor("no Echo", () -> ShadowToast.showedToast("L1Mini自启动失败"));
        assertTrue(car.commands().contains("pm path velsavo.com.echo"));
        assertFalse(car.processes().contains("l1echo"));
        for (String c : car.commands()) assertFalse(c, c.contains("l1bg"));
    }

    // loginByCache takes only today's "<id>_<yyyyMMdd...>_<n>;<score>".
    @Test
    public void loginByCacheDateAndShapeRules() {
        // The service is only constructed, not created, so its settings field is set by hand.
        L1BootService svc = Robolectric.buildService(L1BootService.class).get();
        svc.settings = prefs;
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Yesterday is now minus 86 400 000 ms, which is 24 hours.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));

        // The accepted form: the part before ';' becomes sessionId and 12 becomes the score, which
        // is also written to "Score".
        prefs.edit().putString("Session", "ID_" + today + "120000_1;12").commit();
        assertTrue(svc.loginByCache());
        assertEquals("ID_" + today + "120000_1", svc.sessionId);
        assertEquals(12, svc.score);
        assertEquals(12, prefs.getInt("Score", 0));

        // Each refused value differs from the accepted one in its date, its number of '_' or ';'
        // parts, or a score that is not a number.
        String[] refused = {"ID_" + yesterday + "120000_1;12", "ID_" + today + "_1_2;12", "ID_" + today + "120000_1;x",
                "ID_" + today + "120000_1", "ID_" + today + "120000_1;12;3", "ID_2024_1;12", "ID_2026_ABCDEFGHIJ;12"};
        for (String s : refused) {
            prefs.edit().putString("Session", s).commit();
            assertFalse(s, svc.loginByCache());
        }
    }

    // The Echo folder from pm path's answer.
    @Test
    public void parseBasePathKeepsTheFolder() {
        L1BootService svc = new L1BootService();
        // Only the folder is kept: "package:" is dropped and so is the trailing "base.apk". A
        // short path such as "/a/base.apk" also yields "".
        assertEquals("/data/app/velsavo.com.echo-1/", svc.parseBasePath("package:/data/app/velsavo.com.echo-1/base.apk"));
        assertEquals("", svc.parseBasePath(""));
        assertEquals("", svc.parseBasePath("package:/a/base.apk"));
    }

    // Deep-brake levels 1..4 send 40..70 km/h; other levels send none; SWA is always sent.
    @Test
    public void deepBrakeLevels() throws Exception {
        final Car car = startCar();
        car.shell(MainActivity.buildCommand(installEcho(car), "l1echo", "velsavo.com.echo.Echo", "test", ""));
        assertTrue(L1EchoControl.Inst().Connect());
        L1BootService svc = Robolectric.buildService(L1BootService.class).get();
        svc.settings = prefs;
        // Indexed by level. Level 5 is stored as 5 % 5 = 0 and sends no speed, so the car keeps
        // the 70 of level 4; index 0 is never read.
        final String[] speeds = {null, "40", "50", "60", "70", "70"};
        for (int level = 1; level <= 5; level++) {
            final int n = level;
            // Deepbrake takes the levels 1, 2, 3, 4, 0 and SWAThreshold takes 11 to 15, one per
            // pass.
            prefs.edit().putInt("Deepbrake", level % 5).putInt("SWAThreshold", 10 + level).commit();
            svc.applyDeepbrakeSettings();
            // SWAThreshold is sent on every pass, so its new value shows that the call has reached
            // the car before Deepbrake is checked.
            waitFor("SWAThreshold", () -> String.valueOf(10 + n).equals(car.settings().get("SWAThreshold")));
            assertEquals(speeds[level], car.settings().get("Deepbrake"));
        }
        // The Echo connection opened by this test is closed here, and the test checks that it
        // reports itself closed.
        L1EchoControl.Inst().Disconnect();
        assertFalse(L1EchoControl.Inst().IsConnected());
    }
}
