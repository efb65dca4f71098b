package velsavo.com.l1mini;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the jobs of the main screen against the car and backend stand-ins. */
public class MainActivityTest extends AppTest {
    static final String VIN = "LSTUBCAR000000001";
    static final String ID = FileUtil.md5(VIN).substring(8, 24).toUpperCase();

    MainActivity activity;

    @Before
    public void resetApp() throws Exception {
        MainActivity.initDone = false;
        L1EchoControl.Inst()._socketEcho = null;
        Field lastLogin = L1Server.class.getDeclaredField("mLastLogin");
        lastLogin.setAccessible(true);
        lastLogin.setLong(L1Server.Inst(), 0);
        L1Server.Inst().mUserInfo = null;
        L1Server.Inst().mUpdateRet = null;
    }

    @After
    public void stopApp() throws Exception {
        if (car != null) car.stop();
        L1BGControl bg = L1BGControl.getInst();
        bg.mbIsRun = false;
        bg.mnPort = -1;
        for (Thread t : new Thread[]{bg.mReceiveYUVThread, bg.mHeartbeatThread}) {
            if (t != null) {
                t.interrupt();
                t.join(5000);
            }
        }
        bg.mReceiveYUVThread = bg.mHeartbeatThread = null;
        if (bg.mSendbackSocket != null) bg.mSendbackSocket.close();
        bg.mSendbackSocket = null;
        L1SocketReceiver r = L1SocketReceiver.Inst();
        r._bIsRunning = false;
        if (r._serverSocket != null) r._serverSocket.close();
        r._serverSocket = null;
        r._listMsgHandlers.clear();
        MainActivity.initDone = false;
        MainActivity.running = false;
        new File(AppDirs.dataDir + "L1.json").delete();
        FileUtil.deleteRecursively(CalibrationActivity.calibrationDir);
    }

    /** Creates the screen without its permissions (it asks and waits), then goes on as onPermissionsOk does after the expiry check. */
    MainActivity open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDirs.initLogger();
        activity.createMainPage();
        return activity;
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("L1Setting", Context.MODE_PRIVATE);
    }

    /** Polls, running the main looper's due work between polls, until the condition holds (at most 20 s). */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean commandSent(List<String> commands, String part) {
        for (String c : commands) if (c.contains(part)) return true;
        return false;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A first start on a car without Echo, up to the end of initThread. */
    void firstStart() throws Exception {
        open();
        await("init", () -> MainActivity.initDone);
    }

    // Job 1: first start installs Echo, logs in, starts the camera in Login mode and ends set up.
    @Test
    public void firstStartSetsUpCarAndAccount() throws Exception {
        startCar();
        startBackend(0);
        firstStart();
        assertTrue(ShadowToast.showedToast("ADB授权成功！"));
        List<String> cmds = car.commands();
        assertTrue(commandSent(cmds, "pm install -r /data/local/tmp/app_b.apk"));
        assertTrue(commandSent(cmds, "--nice-name=l1echo velsavo.com.echo.Echo"));
        assertEquals("Di5.0", prefs().getString("DilinkVer", ""));
        assertEquals("车机码：" + ID, text(R.id.txt_AndroidID));
        assertEquals("0", text(R.id.txt_MemberScore));
        assertEquals("12", prefs().getString("Autotype", ""));
        assertEquals(1, prefs().getInt("UploadVIN", 0));
        int vins = 0;
        for (String r : backend.requests) if (r.contains("t=V&v=" + VIN)) vins++;
        assertEquals(1, vins);
        assertTrue(commandSent(cmds, "RunAVMCameraThread /data/app/velsavo.com.echo-1/lib/arm64 Login " + ID + "_"));
        await("CID toast", () -> prefs().getInt("CameraID", 0) > 0);
        assertTrue(ShadowToast.showedToast("适配360环视成功"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChannelOrderDialog);
        assertEquals(0, prefs().getInt("FirstRun", 1));
        assertEquals("车型：12  Di5.0", text(R.id.txt_VehicleType));
        assertTrue(activity.findViewById(R.id.btn_Start).isEnabled());
        await("camera connection", () -> L1BGControl.getInst().IsConnected());
        assertEquals(10025, prefs().getInt("InitVer", 0));
    }
}
