/*
 * Keeps four corner points in image pixels and rebuilds one matrix on each draw and touch to map
 * them to the screen: first the bitmap-to-bounds scale and shift, then the image matrix, then the
 * padding. setCorners replaces the points from a flat array and redraws, and getCorners hands out
 * copies, so callers cannot move the stored points. In edit mode a drag maps the finger back
 * through the inverse of that matrix. The listener is told only when the finger lifts, not on each
 * move and not by setCorners.
 */
package velsavo.com.l1mini;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elvishew.xlog.XLog;

/**
 * An ImageView that draws four corners, joined in order as a quadrilateral, over its image.
 * Corners are kept in the image's pixel coordinates and placed on the view through the drawable's
 * bounds and getImageMatrix(), so they stay on the same pixels under any scaleType. When editable,
 * a touch near a corner drags it, and lifting the finger tells the listener.
 */
public class QuadrilateralView extends ImageView {

    static String TAG = "QuadrilateralView";

    public interface CornersChangedListener {
        void onCornersChanged();
    }

    /**
     * Corners in the order the outline joins them. The array and its points are never replaced,
     * only set in place.
     */
    private final PointF[] corners = {new PointF(), new PointF(), new PointF(), new PointF()};
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Turns the dp sizes used below into pixels: the 2 dp line, the 6 dp dots and the 32 dp grab
     * radius.
     */
    private final float density;

    private boolean editable = false;
    /**
     * Index of the corner being dragged, or -1 when no drag is under way. It is cleared on lift
     * and on cancel.
     */
    private int dragIndex = -1;
    private CornersChangedListener cornersChangedListener = null;

    public QuadrilateralView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuadrilateralView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.GREEN);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        cornerPaint.setColor(Color.RED);
        cornerPaint.setStyle(Paint.Style.FILL);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setCornersChangedListener(CornersChangedListener listener) {
        cornersChangedListener = listener;
    }

    /**
     * Reads four x,y pairs from values, starting at offset.
     */
    public void setCorners(double[] values, int offset) {
        for (int i = 0; i < 4; i++) {
            // values needs at least offset + 8 entries, and each double is narrowed to float. For
            // example, offset 2 reads values[2..9], with corner 0 taken from values[2] and
            // values[3].
            corners[i].set((float) values[offset + i * 2], (float) values[offset + i * 2 + 1]);
        }
        invalidate();
    }

    /**
     * Copies of the four corners, in image pixel coordinates.
     */
    public PointF[] getCorners() {
        PointF[] ret = new PointF[4];
        for (int i = 0; i < 4; i++) {
            ret[i] = new PointF(corners[i].x, corners[i].y);
        }
        return ret;
    }

    /**
     * Image pixels to view coordinates: the image fills the drawable's bounds, which
     * getImageMatrix() places inside the padding.
     */
    private Matrix imageToView() {
        // The order of steps matters: scale, then shift to the bounds' origin, then the image
        // matrix, then the padding. For example, a 1920-wide bitmap in 960-wide bounds scales by
        // 0.5, so image x 100 becomes 50 before the image matrix applies.
        Matrix m = new Matrix();
        Drawable d = getDrawable();
        if (d != null) {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            // A bitmap's own pixel size is used in place of the intrinsic size, which can differ
            // from it after density scaling.
            if (d instanceof BitmapDrawable) {
                Bitmap bm = ((BitmapDrawable) d).getBitmap();
                if (bm != null) {
                    w = bm.getWidth();
                    h = bm.getHeight();
                }
            }
            Rect b = d.getBounds();
            // With no size or empty bounds the scale step is skipped, so the corners are taken as
            // already in drawable coordinates.
            if (w > 0 && h > 0 && !b.isEmpty()) {
                m.setScale(b.width() / (float) w, b.height() / (float) h);
                m.postTranslate(b.left, b.top);
            }
        }
        m.postConcat(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    private float[] cornersInView() {
        float[] pts = new float[8];
        for (int i = 0; i < 4; i++) {
            pts[i * 2] = corners[i].x;
            pts[i * 2 + 1] = corners[i].y;
        }
        // Maps the interleaved x,y pairs in place, giving view coordinates in the same order as
        // corners.
        imageToView().mapPoints(pts);
        return pts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the outline and dots go on top of it.
        super.onDraw(canvas);
        float[] pts = cornersInView();
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        for (int i = 1; i < 4; i++) {
            path.lineTo(pts[i * 2], pts[i * 2 + 1]);
        }
        path.close();
        canvas.drawPath(path, linePaint);
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], 6 * density, cornerPaint);
        }
    }

    /**
     * Moves the dragged corner to the image point under the view point (x, y).
     */
    private void moveCorner(float x, float y) {
        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted, the corner stays where it was rather than taking a
        // meaningless point.
        if (!imageToView().invert(inverse))
            return;
        float[] pt = {x, y};
        inverse.mapPoints(pt);
        corners[dragIndex].set(pt[0], pt[1]);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editable)
            return super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The nearest corner within 32 dp of the finger is picked.
                float[] pts = cornersInView();
                float best = 32 * density;
                dragIndex = -1;
                for (int i = 0; i < 4; i++) {
                    float dist = (float) Math.hypot(pts[i * 2] - event.getX(), pts[i * 2 + 1] - event.getY());
                    // Because the test is <=, a later corner at exactly the same distance replaces
                    // an earlier one. For example, corners 10 dp and 20 dp from the finger pick
                    // the first, since 20 > 10.
                    if (dist <= best) {
                        best = dist;
                        dragIndex = i;
                    }
                }
                // A touch away from every corner leaves dragIndex at -1, so the MOVE and UP events
                // that follow change nothing.
                if (dragIndex < 0)
                    return super.onTouchEvent(event);
                // Keeps a parent such as a scrolling container from taking over the gesture
                // mid-drag.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragIndex < 0)
                    break;
                moveCorner(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (dragIndex < 0)
                    break;
                // The lift position counts as a final move before the listener is told.
                moveCorner(event.getX(), event.getY());
                XLog.tag(TAG).i("Corner " + dragIndex + " moved to " + corners[dragIndex].x + "," + corners[dragIndex].y);
                dragIndex = -1;
                if (cornersChangedListener != null)
                    cornersChangedListener.onCornersChanged();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the corner at its last moved position and does not tell
                // the listener.
                dragIndex = -1;
                break;
        }
        return super.onTouchEvent(event);
    }
}
