package velsavo.com.l1mini;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import stubs.Backend;
import stubs.Car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: external storage at /storage/emulated/0 as on the car, the logger set
 * up as the first component of the process does, WebHost on the backend stand-in, and the car and
 * backend stand-ins of stubs/ started on demand and stopped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final File STORAGE = new File(Car.CAR_STORAGE);
    static final int BACKEND_PORT = 18090;

    static {
        System.setProperty("l1.webhost", "http://127.0.0.1:" + BACKEND_PORT + "/");
    }

    protected Car car;
    protected Backend backend;

    @Before
    public void setUpApp() {
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        AppDirs.initLogger();
    }

    @After
    public void tearDownStandIns() {
        if (car != null) car.stop();
        if (backend != null) backend.stop();
    }

    /** Starts the car; the app's ADB client connects to it anew. */
    protected Car startCar() throws IOException {
        ADBHelper.Inst().connection = null;
        car = new Car(STORAGE, new File(Car.CAR_TMP));
        car.start();
        return car;
    }

    /** Starts the backend; a score above 0 is set here, by test code, as a paid account. */
    protected Backend startBackend(final int score) throws IOException {
        File uploads = new File("target/uploads");
        backend = score == 0 ? new Backend(BACKEND_PORT, uploads) : new Backend(BACKEND_PORT, uploads) {
            @Override
            protected int score(String id) {
                return score;
            }
        };
        backend.start();
        return backend;
    }

    /** Installs the app's Echo package (raw/echo) on the car through its pm; returns the package folder. */
    static String installEcho(Car car) throws IOException {
        File apk = new File(Car.CAR_TMP, "echo_test.apk");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.echo)) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals("Success", car.shell("pm install -r " + apk).trim());
        apk.delete();
        String path = car.shell("pm path velsavo.com.echo").trim();
        return path.substring(path.indexOf(':') + 1, path.lastIndexOf('/') + 1);
    }

    /** Polls, running the main looper's due work between polls, until the condition holds (at most 20 s). */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
