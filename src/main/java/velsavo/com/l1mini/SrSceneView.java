/*
 * Draws an animated demo overlay: a translucent rounded background, a perspective grid, a ring of
 * twelve markers and a pointed, round-bottomed icon. All of these are rotated by the yaw set in
 * setSceneYaw around a point 57% down the view, while a frame-counter label stays upright. Marker
 * layout is computed once in the constructor. While the view is attached, frameTicker advances
 * sweepPhase and redraws about every 33 ms, which makes the markers sway sideways.
 */
package velsavo.com.l1mini;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class SrSceneView extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cameraPath = new Path();
    private final RectF frameRect = new RectF();
    private final RectF markerRect = new RectF();
    /**
     * Per-marker tables, indexed 0..11; baseX and baseY are offsets given as fractions of the view
     * width and height.
     */
    private final float[] baseX = new float[12];
    private final float[] baseY = new float[12];
    private final float[] markerScales = new float[12];
    private final float[] markerAngles = new float[12];
    private final int[] markerKinds = new int[12];

    private float yawDegrees;
    private float sweepPhase;
    private long frameCount;

    /**
     * Reposts itself every 33 ms, roughly 30 frames a second, from attach until detach.
     */
    private final Runnable frameTicker = new Runnable() {
        @Override
        public void run() {
            sweepPhase += 0.035f;
            invalidate();
            postDelayed(this, 33);
        }
    };

    public SrSceneView(Context context) {
        super(context);
        setContentDescription("SR demo scene overlay");
        backgroundPaint.setColor(Color.argb(42, 10, 20, 32));
        gridPaint.setColor(Color.argb(150, 92, 177, 210));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        bodyPaint.setColor(Color.argb(240, 52, 152, 219));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2f);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(14f);
        // Markers sit at 30° steps with radii cycling 0.22, 0.275, 0.33, 0.385. For example, i=5
        // gives angle 150°, radius 0.275, kind 2, scale 1.11 and rotation 240°.
        for (int i = 0; i < 12; i++) {
            double angle = (Math.PI * 2.0 * i) / 12.0;
            float radius = 0.22f + (i % 4) * 0.055f;
            baseX[i] = (float) Math.cos(angle) * radius;
            baseY[i] = (float) Math.sin(angle) * radius;
            markerKinds[i] = i % 3;
            markerScales[i] = 0.75f + markerKinds[i] * 0.18f;
            markerAngles[i] = (float) (angle * 180f / Math.PI + 90f);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a reattach from running two tickers at once.
        removeCallbacks(frameTicker);
        post(frameTicker);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frameTicker);
        super.onDetachedFromWindow();
    }

    public void setSceneYaw(float yawDegrees) {
        // Java % keeps the sign, so -370 becomes -10; canvas.rotate accepts negative angles.
        this.yawDegrees = yawDegrees % 360f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        frameCount++;
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is zero, so nothing is drawn, although frameCount still advances.
        if (width <= 0f || height <= 0f) {
            return;
        }
        float cx = width * 0.5f;
        float cy = height * 0.57f;
        frameRect.set(0f, 0f, width, height);
        canvas.drawRoundRect(frameRect, 18f, 18f, backgroundPaint);
        // save/restore limits the yaw rotation to the scene, so the label drawn afterwards stays
        // unrotated.
        canvas.save();
        canvas.rotate(yawDegrees, cx, cy);
        drawGrid(canvas, width, height);
        drawMarkers(canvas, cx, cy, width, height);
        drawCameraIcon(canvas, cx, cy, Math.min(width, height) * 0.13f);
        canvas.restore();
        canvas.drawText("SR DEMO  ·  Canvas  ·  " + frameCount, 16f, 24f, labelPaint);
    }

    private void drawGrid(Canvas canvas, float width, float height) {
        float cx = width * 0.5f;
        // Five horizontal lines split the area from 26% height down to the bottom, and nine rays
        // fan from the horizon centre to the bottom edge, 14% of the width apart.
        float horizon = height * 0.26f;
        for (int i = 1; i <= 5; i++) {
            float y = horizon + (height - horizon) * i / 5f;
            canvas.drawLine(0f, y, width, y, gridPaint);
        }
        for (int i = -4; i <= 4; i++) {
            canvas.drawLine(cx, horizon, cx + i * width * 0.14f, height, gridPaint);
        }
    }

    private void drawCameraIcon(Canvas canvas, float cx, float cy, float size) {
        cameraPath.reset();
        cameraPath.moveTo(cx, cy - size * 1.55f);
        cameraPath.lineTo(cx + size * 0.72f, cy - size * 0.55f);
        cameraPath.lineTo(cx + size * 0.72f, cy + size * 0.95f);
        cameraPath.quadTo(cx, cy + size * 1.45f, cx - size * 0.72f, cy + size * 0.95f);
        cameraPath.lineTo(cx - size * 0.72f, cy - size * 0.55f);
        cameraPath.close();
        canvas.drawPath(cameraPath, bodyPaint);
        outlinePaint.setColor(Color.WHITE);
        canvas.drawLine(cx, cy - size * 1.15f, cx, cy + size * 0.9f, outlinePaint);
    }

    private void drawMarkers(Canvas canvas, float cx, float cy, float width, float height) {
        for (int i = 0; i < 12; i++) {
            // Sideways sway of up to 1.2% of the width, with each marker 0.7 rad out of phase with
            // the previous one.
            float animatedX = (float) Math.sin(sweepPhase + i * 0.7f) * width * 0.012f;
            float x = cx + baseX[i] * width + animatedX;
            float y = cy + baseY[i] * height;
            // Size is 4.5% of the smaller side times the marker scale, never below 16 px; for
            // example, a 400×300 view with scale 0.75 gives 10.1, which is raised to 16.
            float size = Math.max(16f, Math.min(width, height) * 0.045f * markerScales[i]);
            int color;
            if (markerKinds[i] == 0) {
                color = Color.rgb(255, 193, 7);
            } else if (markerKinds[i] == 1) {
                color = Color.rgb(76, 175, 80);
            } else {
                color = Color.rgb(244, 92, 92);
            }
            markerPaint.setColor(Color.argb(235, Color.red(color), Color.green(color), Color.blue(color)));
            outlinePaint.setColor(Color.WHITE);
            canvas.save();
            canvas.rotate(markerAngles[i], x, y);
            // Kind 1 draws a stick figure (head circle plus body and leg lines); the other kinds
            // draw a rounded bar with a short line above it.
            if (markerKinds[i] == 1) {
                canvas.drawCircle(x, y - size * 0.42f, size * 0.24f, markerPaint);
                canvas.drawLine(x, y - size * 0.15f, x, y + size * 0.48f, outlinePaint);
                canvas.drawLine(x, y + size * 0.48f, x - size * 0.35f, y + size * 0.9f, outlinePaint);
                canvas.drawLine(x, y + size * 0.48f, x + size * 0.35f, y + size * 0.9f, outlinePaint);
            } else {
                markerRect.set(x - size, y - size * 0.58f, x + size, y + size * 0.58f);
                canvas.drawRoundRect(markerRect, size * 0.25f, size * 0.25f, markerPaint);
                canvas.drawLine(x, y - size * 0.95f, x, y - size * 0.58f, outlinePaint);
            }
            canvas.restore();
        }
    }
}
