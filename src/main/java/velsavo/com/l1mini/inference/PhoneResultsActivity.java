/*
 * Shows the latest detection results for two frame slots side by side, reading from the
 * InferenceReceiver singleton. While the activity is resumed, a Runnable polls the receiver every
 * 100 ms. On each tick it puts the frames for the chosen source into the two FramePanel views,
 * redraws them and updates the status line with the receive and reject counters. The source
 * buttons only change the source field, so a new choice takes effect on the next tick. onCreate
 * also starts L1SocketReceiver.
 */
package velsavo.com.l1mini.inference;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import velsavo.com.l1mini.L1SocketReceiver;

public final class PhoneResultsActivity extends Activity {
    /**
     * Defaults to WIFI. The intent extra and the source buttons can replace it.
     */
    private InferenceReceiver.InferenceSource source = InferenceReceiver.InferenceSource.WIFI;
    /**
     * Created on the UI thread in field initialization, so it posts to the main looper.
     */
    private final Handler handler = new Handler();
    private TextView statusView;
    private FramePanel leftPanel;
    private FramePanel rightPanel;
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            InferenceReceiver receiver = InferenceReceiver.getInstance();
            // Slot 2 feeds the left panel and slot 3 the right one. A null result makes the panel
            // draw its waiting title and skip the boxes.
            leftPanel.result = receiver.getFrame(source, 2);
            rightPanel.result = receiver.getFrame(source, 3);
            leftPanel.invalidate();
            rightPanel.invalidate();
            statusView.setText("手机检测结果 · " + (source == InferenceReceiver.InferenceSource.REPLAY ? "模拟器回放" : source == InferenceReceiver.InferenceSource.WIFI ? "车机UDP" : "USB") + " · 收到 " + receiver.receivedCount() + " / 拒绝 " + receiver.rejectedCount() + "\n框坐标按输入JPEG归一化显示；此页不触发BSD播报。原始类别编号随模型解释。");
            // Reschedules itself, giving a refresh about every 100 ms until onPause removes the
            // callback.
            handler.postDelayed(this, 100L);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String requested = getIntent().getStringExtra("source");
        if (requested != null) {
            try {
                // The extra must match an enum constant name exactly. An unknown name falls back
                // to WIFI, and a missing extra keeps the default.
                source = InferenceReceiver.InferenceSource.valueOf(requested);
            } catch (IllegalArgumentException ignored) {
                source = InferenceReceiver.InferenceSource.WIFI;
            }
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 12, 16, 12);
        root.setBackgroundColor(Color.rgb(15, 23, 31));
        setContentView(root);

        LinearLayout controls = new LinearLayout(this);
        root.addView(controls);
        // Adds one button per enum constant, in declaration order, so a new source gets a button
        // automatically. Its label falls to the last branch unless it is REPLAY or WIFI.
        for (final InferenceReceiver.InferenceSource candidate : InferenceReceiver.InferenceSource.values()) {
            Button button = new Button(this);
            button.setText(candidate == InferenceReceiver.InferenceSource.REPLAY ? "模拟器回放" : candidate == InferenceReceiver.InferenceSource.WIFI ? "车机UDP" : "USB");
            controls.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    source = candidate;
                }
            });
        }
        Button back = new Button(this);
        back.setText("返回");
        controls.addView(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        statusView = new TextView(this);
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(16);
        root.addView(statusView);

        LinearLayout panels = new LinearLayout(this);
        // Uses a height of MATCH_PARENT (-1) for the panel row, with height 0 and weight 1 so the
        // row takes all space left below the controls and status. Each panel then gets width 0 and
        // weight 1, splitting the width evenly.
        root.addView(panels, new LinearLayout.LayoutParams(-1, 0, 1f));
        leftPanel = new FramePanel("左侧");
        rightPanel = new FramePanel("右侧");
        panels.addView(leftPanel, new LinearLayout.LayoutParams(0, -1, 1f));
        panels.addView(rightPanel, new LinearLayout.LayoutParams(0, -1, 1f));

        L1SocketReceiver.Inst().Start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresher is posted on resume and removed on pause, so polling runs only while the
        // page is in the foreground.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    private final class FramePanel extends View {
        /**
         * Written by the refresher on the UI thread and read in onDraw. It is null when no frame
         * is available.
         */
        InferenceReceiver.FrameResult result;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String label;

        FramePanel(String label) {
            super(PhoneResultsActivity.this);
            this.label = label;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Offsets are raw pixels, not dp. The 82 px top leaves room for the title line at y=32
            // and the stats line at y=58.
            float left = 12;
            float top = 82;
            float width = getWidth() - left - 12;
            // Caps the drawing area at a 3:2 ratio. A 600 px wide area gets at most 400 px of
            // height, or less if the view is shorter.
            float height = Math.min(getHeight() - top - 30, width * 2f / 3f);
            // On a view too small for the frame area, nothing is drawn, not even the title.
            if (height <= 0) return;
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(22);
            paint.setColor(Color.WHITE);
            String title = label + (result == null ? " · 等待结果 / 已过期" : " · 帧" + result.info.frameNumber + " · " + result.info.target + "目标");
            canvas.drawText(title, left, 32, paint);
            paint.setTextSize(17);
            // The packet length comes from rawBytes, so a result is assumed to carry a non-null
            // byte array.
            String stats = result == null ? "" : result.ageMs + "ms前 · 推理" + result.info.inferenceMs + "ms · 原包" + result.info.rawBytes.length + "B";
            canvas.drawText(stats, left, 58, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.GRAY);
            canvas.drawRect(left, top, left + width, top + height, paint);
            if (result == null) return;
            for (FrameInfo.Detection box : result.info.detections) {
                paint.setColor(Color.rgb(45, 215, 156));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                // Box coordinates are fractions of the frame area. With width 600 and box.x 0.5,
                // the left edge sits 300 px right of the area's left edge. Values outside 0 to 1
                // are not clamped.
                RectF rect = new RectF(left + box.x * width, top + box.y * height, left + (box.x + box.width) * width, top + (box.y + box.height) * height);
                canvas.drawRect(rect, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(17);
                // The score is shown as a rounded percentage, so 0.873 becomes 87%. The label's y
                // is at least 100, which keeps boxes near the top from drawing their label over
                // the title and stats lines.
                canvas.drawText("类别" + box.classId + " " + Math.round(box.score * 100f) + "%", rect.left, Math.max(100, rect.top), paint);
            }
        }
    }
}
