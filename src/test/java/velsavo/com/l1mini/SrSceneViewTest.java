package velsavo.com.l1mini;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.IntPredicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SR demo scene view drawn into a Bitmap. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SrSceneViewTest extends AppTest {
    /** Rows above this hold the frame label only; the scene lies below. */
    static final int LABEL_ROWS = 34;

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether the rows from top to bottom of the two pictures are the same. */
    private static boolean same(Bitmap a, Bitmap b, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) return false;
            }
        }
        return true;
    }

    /** Counts the pixels of the rectangle that pass the colour test. */
    private static int count(Bitmap bitmap, int left, int top, int right, int bottom, IntPredicate test) {
        int n = 0;
        for (int y = Math.max(0, top); y < Math.min(bitmap.getHeight(), bottom); y++) {
            for (int x = Math.max(0, left); x < Math.min(bitmap.getWidth(), right); x++) {
                if (test.test(bitmap.getPixel(x, y))) n++;
            }
        }
        return n;
    }

    static boolean icon(int p) {
        return Color.alpha(p) > 220 && Color.blue(p) > 180 && Color.red(p) < 90;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Attached to a window, the view draws background, icon and markers, and redraws its
    // swaying markers until it is detached.
    @Test
    public void drawsTheSceneAndAnimatesWhileAttached() {
        Context app = RuntimeEnvironment.getApplication();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        SrSceneView view = new SrSceneView(app);
        wm.addView(view, new WindowManager.LayoutParams(300, 400,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT));
        idle(0);
        assertTrue(view.isAttachedToWindow());
        int w = view.getWidth(), h = view.getHeight();
        Bitmap a = draw(view);
        assertEquals(42, Color.alpha(a.getPixel(w - 20, (int) (h * 0.15f)))); // the translucent background
        assertTrue(icon(a.getPixel((int) (w * 0.5f + Math.min(w, h) * 0.13f * 0.4f), (int) (h * 0.57f))));
        assertTrue(count(a, 0, LABEL_ROWS, w, h, p -> Color.alpha(p) > 220 && Color.red(p) > 200
            && Color.green(p) < 130 && Color.blue(p) < 130) > 30); // red markers

        idle(1000);
        assertFalse(same(a, draw(view), LABEL_ROWS, h));

        wm.removeViewImmediate(view);
        assertFalse(view.isAttachedToWindow());
        Bitmap c = draw(view);
        idle(1000);
        assertTrue(same(c, draw(view), LABEL_ROWS, h));
    }
}
