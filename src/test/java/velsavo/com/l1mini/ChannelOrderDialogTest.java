/*
 * Tests ChannelOrderDialog, which shows one quarter of AVM_0.jpg at a time and collects a letter
 * for each pressed button. Also tests MainActivity's orderCallback, which stores the finished
 * order in L1.json and restarts the camera in ChannelOrder mode. writeAvm paints each quarter in a
 * known colour from COLOURS, so a test can tell which quarter is on screen. show builds the
 * dialog, shows it and runs posted tasks. stopAll stops the camera connection, destroys any
 * MainActivity it created, clears the static MainActivity.running flag and removes the files.
 */
package velsavo.com.l1mini;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static velsavo.com.l1mini.CalibrationActivityTest.config;
import static velsavo.com.l1mini.CalibrationActivityTest.idle;

/** ChannelOrderDialog, and MainActivity's order callback, against the camera stand-in. */
public class ChannelOrderDialogTest extends AppTest {
    /**
     * Red, green, blue and yellow as 24-bit RGB; quarter or strip i is painted COLOURS[i].
     */
    static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
    ActivityController<MainActivity> main;

    @Before
    public void cleanBefore() {
        CalibrationActivityTest.clean();
    }

    @After
    public void stopAll() {
        L1BGControl.getInst().ExitAVMThread();
        if (main != null)
            main.destroy();
        // running is static, so it outlives the destroyed activity and must be cleared here.
        MainActivity.running = false;
        CalibrationActivityTest.clean();
    }

    static Bitmap shown(ChannelOrderDialog d) {
        return ((BitmapDrawable) ((ImageView) d.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    static void press(ChannelOrderDialog d, int... ids) {
        for (int id : ids)
            d.findViewById(id).performClick();
    }

    static ChannelOrderDialog show(Activity a, ChannelOrderDialog.OrderCallback cb) {
        ChannelOrderDialog d = new ChannelOrderDialog(a, cb);
        d.show();
        // idle(0) runs tasks already posted, so whatever the dialog posts while showing has run
        // when show returns.
        idle(0);
        return d;
    }

    /** AVM_0.jpg of w x h in COLOURS: a 2x2 grid split at (w/2, h/2), or four strips of h/4. */
    static void writeAvm(int w, int h, boolean strips) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, COLOURS[strips ? y / (h / 4) : (x < w / 2 ? 0 : 1) + (y < h / 2 ? 0 : 2)]);
        File f = CalibrationActivityTest.dir("AVM_0.jpg");
        f.getParentFile().mkdirs();
        // Written as lossless PNG under the .jpg name, so exact colour checks hold.
        ImageIO.write(img, "png", f);
    }

    static void assertNear(int rgb, int pixel) {
        // Compares the blue, green and red bytes separately, each within 24.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(rgb >> shift & 255, pixel >> shift & 255, 24);
    }

    // Four presses give "F B R L" for the car's wiring; the main screen stores it,
    // restarts the camera in ChannelOrder mode and reconnects.
    @Test
    public void orderRestartsCameraInChannelOrderMode() throws Exception {
        String basePath = CalibrationActivityTest.startCamera(startCar());
        assertTrue(ADBHelper.Inst().Init(RuntimeEnvironment.getApplication()));
        main = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = main.get();
        // The callback needs basePath and sessionId to build the restart command checked below.
        activity.basePath = basePath;
        activity.sessionId = "s1";
        ChannelOrderDialog d = show(activity, activity.orderCallback);
        assertEquals(640, shown(d).getWidth());
        // At (20,20) the first quarter of the camera's own picture is shown.
        assertNear(0x3060C0, shown(d).getPixel(20, 20)); // the front camera's colour

        press(d, R.id.btn_F, R.id.btn_B, R.id.btn_R, R.id.btn_L);
        idle(0);
        assertEquals("设置成功，重启全景摄像头", ShadowToast.getTextOfLatestToast());
        String cmd = MainActivity.buildCommand(basePath, "l1bg", "velsavo.com.echo.RunAVMCameraThread",
                "ChannelOrder", "s1");
        // Waits for both the restart command in the car's log and a new connection.
        waitFor("the camera in ChannelOrder mode", () -> car.commands().contains(cmd) && L1BGControl.getInst().IsConnected());
        assertEquals("F B R L", config("ChannelOrder"));
        assertTrue(car.commands().contains("killall l1bg"));
        // A single camera process afterwards shows the old one is gone.
        assertEquals(1, car.processes().size());
        idle(3000);
        // The dialog closes by itself within three seconds of looper time.
        assertFalse(d.isShowing());
    }

    // An order of the wrong length is refused.
    @Test
    public void wrongLengthOrderFails() {
        main = Robolectric.buildActivity(MainActivity.class).create();
        main.get().orderCallback.onOrderComplete("F B L");
        assertEquals("设置图像顺序失败！", ShadowToast.getTextOfLatestToast());
        assertNull(config("ChannelOrder"));
    }

    // Reset rewinds to the first quarter, enables the buttons and forgets the letters.
    @Test
    public void resetStartsTheOrderAgain() throws Exception {
        writeAvm(200, 100, false);
        List<String> orders = new ArrayList<String>();
        // The callback adds each finished order string to the list.
        ChannelOrderDialog d = show(Robolectric.buildActivity(Activity.class).setup().get(), orders::add);
        press(d, R.id.btn_F, R.id.btn_B);
        // A pressed button is disabled, so each direction can be picked once per round.
        assertFalse(d.findViewById(R.id.btn_B).isEnabled());
        press(d, R.id.btnReset);
        // After reset the top-left quarter, COLOURS[0], is shown again.
        assertEquals(COLOURS[0], shown(d).getPixel(0, 0) & 0xFFFFFF);
        assertTrue(d.findViewById(R.id.btn_F).isEnabled() && d.findViewById(R.id.btn_B).isEnabled());
        press(d, R.id.btn_L, R.id.btn_F, R.id.btn_R, R.id.btn_B);
        idle(0);
        // The list holds one order: the letters in press order, separated by spaces.
        assertEquals("[L F R B]", orders.toString());
    }

    // Rules of the cuts: a 2x2 grid by integer halves, or four full-width strips for pictures
    // taller than 2700 px, shown in turn.
    @Test
    public void cutsGridOrStrips() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row holds picture width, height, expected cut width and height. 1281x721 halves to
        // 640x360 by integer division, dropping the odd column and row. 10x2880 is taller than
        // 2700, so it becomes four 10x720 strips.
        int[][] sizes = {{1281, 721, 640, 360}, {10, 2880, 10, 720}};
        for (int[] s : sizes) {
            writeAvm(s[0], s[1], s[1] > 2700);
            ChannelOrderDialog d = show(a, null);
            int[] buttons = {R.id.btn_F, R.id.btn_B, R.id.btn_L, R.id.btn_R};
            for (int step = 0; step < 4; step++) {
                Bitmap bm = shown(d);
                assertEquals(s[2], bm.getWidth());
                assertEquals(s[3], bm.getHeight());
                // Checking opposite corners of the cut shows it lies wholly inside one coloured
                // quarter.
                assertEquals(COLOURS[step], bm.getPixel(0, 0) & 0xFFFFFF);
                assertEquals(COLOURS[step], bm.getPixel(s[2] - 1, s[3] - 1) & 0xFFFFFF);
                press(d, buttons[step]);
            }
            d.dismiss();
        }
    }
}
