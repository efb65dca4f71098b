package velsavo.com.l1mini;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app's components named on the command line in one
 * process, in that order, as Android does (an activity by its intent, the launcher's for
 * MainActivity; a service by starting it; a receiver by its broadcast, the first action of its
 * manifest filter or the one given as Name:action; ProjectionDiagnosticsMain by its main, with
 * Name:arg,arg), with external storage at /storage/emulated/0. It runs the main looper for the
 * seconds given, prints each toast, and saves each window on screen as a PNG under target/try/.
 * It checks nothing. Run: mvn -q test-compile exec:exec -Dtry="SECONDS Component ..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Try {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader: the arguments go over as a property.
        System.setProperty("try.args", String.join(" ", args));
        System.exit(new JUnitCore().run(Try.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("try.args") == null) return;
        String[] args = System.getProperty("try.args").split(" ");
        File storage = new File("/storage/emulated/0");
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String pkg = app.getPackageName();
        for (int i = 1; i < args.length; i++) {
            String[] part = args[i].split(":", 2);
            String name = part[0];
            String given = part.length > 1 ? part[1] : null;
            System.out.println("TRY start " + args[i]);
            if (name.equals("ProjectionDiagnosticsMain")) {
                ProjectionDiagnosticsMain.main(given == null ? new String[0] : given.split(","));
                continue;
            }
            Class<?> cls = Class.forName(pkg + "." + name);
            Intent intent = new Intent().setClassName(pkg, cls.getName());
            if (Activity.class.isAssignableFrom(cls)) {
                if (cls == MainActivity.class) intent = app.getPackageManager().getLaunchIntentForPackage(pkg);
                Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
            } else if (Service.class.isAssignableFrom(cls)) {
                Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
            } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
                String action = given;
                if (action == null) {
                    List<IntentFilter> filters = shadowOf(app.getPackageManager())
                            .getIntentFiltersForReceiver(new ComponentName(pkg, cls.getName()));
                    action = filters.get(0).getAction(0);
                }
                app.sendBroadcast(intent.setAction(action));
            }
        }
        Field text = ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        int toasts = 0;
        long end = System.currentTimeMillis() + Long.parseLong(args[0]) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (; toasts < shown.size(); toasts++)
                System.out.println("TRY toast " + text.get(Shadow.extract(shown.get(toasts))));
        }
        saveWindows();
    }

    /** Draws each root view of the window manager into target/try/window_N.png. */
    @SuppressWarnings("unchecked")
    static void saveWindows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object inst = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        File dir = new File("target/try");
        dir.mkdirs();
        int n = 0;
        for (View view : (List<View>) views.get(inst)) {
            if (view.getWidth() <= 0 || view.getHeight() <= 0) continue;
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File(dir, "window_" + (++n) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("TRY window " + file.getPath());
        }
    }
}
