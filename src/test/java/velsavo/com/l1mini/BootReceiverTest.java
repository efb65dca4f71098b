package velsavo.com.l1mini;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BootReceiver on BOOT_COMPLETED against the car stand-in. */
public class BootReceiverTest extends AppTest {
    Context app;
    List<String> logsBefore;
    Runnable restoreCameraFiles;

    @Before
    public void reset() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivity.running = false;
        L1BootServiceTest.resetSingletons();
        // File names present before the test, so that bootLogs counts and cleanUp deletes only the
        // boot_ files this test made.
        logsBefore = Arrays.asList(new File(AppDirs.logDir).list());
        restoreCameraFiles = L1BootServiceTest.keepCameraFiles();
    }

    @After
    public void cleanUp() throws Exception {
        MainActivity.running = false;
        L1BootServiceTest.resetSingletons();
        // Stops the AVM thread and clears the sendback socket held by the L1BGControl singleton,
        // so the next test starts without them.
        L1BGControl.getInst().ExitAVMThread();
        L1BGControl.getInst().mSendbackSocket = null;
        for (File f : bootLogs()) f.delete();
        restoreCameraFiles.run();
    }

    List<File> bootLogs() {
        List<File> made = new ArrayList<File>();
        for (File f : new File(AppDirs.logDir).listFiles()) {
            if (f.getName().startsWith("boot_") && !logsBefore.contains(f.getName())) made.add(f);
        }
        return made;
    }

    void boot(int workMode, int bootSetting) {
        app.getSharedPreferences("L1Setting", 0).edit().putInt("WorkMode", workMode).putInt("BootSetting", bootSetting).commit();
        // The receiver is called directly, so anything it does inline is done by the time boot
        // returns.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    // Work mode 0: toast, boot_<time>.txt, and the car asked to open BootActivity.
    @Test
    public void asksCarToOpenBootActivity() throws Exception {
        Car car = startCar();
        boot(0, 1);
        assertTrue(ShadowToast.showedToast("L1Boot : " + Intent.ACTION_BOOT_COMPLETED));
        assertTrue(car.commands().contains("am start -n velsavo.com.l1mini/.BootActivity"));
        assertEquals(1, bootLogs().size());
        String log = new String(Files.readAllBytes(bootLogs().get(0).toPath()), StandardCharsets.UTF_8);
        // The whole log is compared, so an extra, missing or reordered line fails. Lines are
        // joined by \n with none at the end.
        assertEquals(app.getPackageName() + "\n" + app.getApplicationInfo().nativeLibraryDir + "\nRecv type 2\n"
                + "already start L1BootService by startService\ninit ADB success,try echo\n"
                + "Starting: Intent { cmp=velsavo.com.l1mini/.BootActivity }", log);
    }

    // BootSetting 0 stops before ADB and logs why; a running main screen stops at once.
    @Test
    public void stopsBeforeAdb() throws Exception {
        Car car = startCar();
        boot(0, 0);
        // No shell command at all reached the car.
        assertTrue(car.commands().isEmpty());
        String log = new String(Files.readAllBytes(bootLogs().get(0).toPath()), StandardCharsets.UTF_8);
        assertFalse(log.contains("ADB"));
        // The BootSetting 0 message goes to an L1Mini_ log. It is polled for because it may be
        // written after boot returns.
        waitFor("BootSetting 0 logged", () -> {
            for (File f : new File(AppDirs.logDir).listFiles()) {
                if (f.getName().startsWith("L1Mini_") && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                        .contains("Stop auto-booting because BootSetting is 0")) return true;
            }
            return false;
        });

        // Deleting the first log means an empty bootLogs() proves the second boot wrote none.
        bootLogs().get(0).delete();
        MainActivity.running = true;
        boot(0, 1);
        assertTrue(bootLogs().isEmpty());
        assertTrue(car.commands().isEmpty());
    }

    // Work mode 1 with the camera connected: the broadcast returns at once; after BootSetting x 5 s the car opens Dashboard.
    @Test
    public void dashboardModeReopensDashboard() throws Exception {
        final Car car = startCar();
        L1BootServiceTest.startCamera(car);
        // Connects ADB before booting, so the command sent after the delay has a live connection.
        assertTrue(ADBHelper.Inst().Init(app));
        long start = System.currentTimeMillis();
        boot(1, 1);
        // The broadcast must return under 5 s. Yet the command must come no sooner than
        // BootSetting 1 × 5 s = 5000 ms after start.
        assertTrue(System.currentTimeMillis() - start < 5000);
        waitFor("Dashboard opened", () -> car.commands().contains(
                "am start-activity -W --display 1 velsavo.com.l1mini/velsavo.com.l1mini.Dashboard"));
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertTrue(bootLogs().isEmpty());
    }

    // Below Android O the receiver opens the main screen itself.
    @Test
    public void belowOreoOpensMainScreen() throws Exception {
        startCar();
        int sdk = Build.VERSION.SDK_INT;
        // Fakes API 25 and restores the real level in finally, so later tests see the true value
        // even if boot throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            boot(0, 1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent started = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
