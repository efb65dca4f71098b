package velsavo.com.l1mini;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Issue 2: CalibrationActivity's corner editor. Corners are image pixels; the view shows a 200x100
 * image in 400x400 with the calibration layout's scaleType (fitCenter: x2, 100 px down).
 */
public class QuadrilateralViewTest extends AppTest {
    QuadrilateralView view;
    int changes;

    @Before
    public void setUp() {
        View layout = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_calibration_landscape, null);
        QuadrilateralView fromLayout = (QuadrilateralView) layout.findViewById(R.id.img_SetCalibration);
        view = new QuadrilateralView(RuntimeEnvironment.getApplication());
        view.setScaleType(fromLayout.getScaleType());
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        // CalibrationActivity's values: two leading entries, then four x,y pairs.
        view.setCorners(new double[]{9, 9, 10, 20, 190, 20, 190, 80, 10, 80}, 2);
        view.setCornersChangedListener(new QuadrilateralView.CornersChangedListener() {
            @Override
            public void onCornersChanged() {
                changes++;
            }
        });
    }

    boolean touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void assertPoint(float x, float y, PointF p) {
        assertEquals(x, p.x, 0.01);
        assertEquals(y, p.y, 0.01);
    }

    @Test
    public void dragMovesTheCornerInImagePixelsAndTellsTheListener() {
        view.setEditable(true);
        // Corner 1 (190,20) is at (380,140) in the view.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 375, 145));
        touch(MotionEvent.ACTION_MOVE, 300, 200);
        assertEquals(0, changes);
        assertPoint(150, 50, view.getCorners()[1]);
        touch(MotionEvent.ACTION_UP, 320, 260);
        assertEquals(1, changes);
        PointF[] c = view.getCorners();
        assertPoint(10, 20, c[0]);
        assertPoint(160, 80, c[1]);
        assertPoint(190, 80, c[2]);
        assertPoint(10, 80, c[3]);
    }

    @Test
    public void touchesAwayFromCornersOrWhenNotEditableMoveNothing() {
        touch(MotionEvent.ACTION_DOWN, 20, 140);
        touch(MotionEvent.ACTION_UP, 200, 200);
        view.setEditable(true);
        // Corner 0 is at (20,140); (120,140) is 100 px (> 32 dp) from every corner.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 120, 140));
        touch(MotionEvent.ACTION_UP, 200, 200);
        assertEquals(0, changes);
        assertPoint(10, 20, view.getCorners()[0]);
        assertPoint(190, 20, view.getCorners()[1]);
    }
}
