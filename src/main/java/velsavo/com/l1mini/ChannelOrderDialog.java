/*
 * Shows one quarter of the calibration image AVM_0.jpg at a time and collects a channel letter (F,
 * B, L or R) for each of the four quarters, then hands the space-separated order to OrderCallback
 * and closes itself. onCreate loads the image first and only then sizes the window, binds views,
 * wires the buttons and shows quarter 0. Each press appends a letter, advances stepIndex and shows
 * the next quarter. stepIndex and curOrder are the state shared by the button handlers, and the
 * reset button rewinds stepIndex, clears curOrder and re-enables the buttons.
 */
package velsavo.com.l1mini;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvishew.xlog.XLog;

import java.io.File;

public class ChannelOrderDialog extends Dialog {
    private ImageView imageView;
    private RelativeLayout buttonContainer;
    private Bitmap currentImage;
    /**
     * Index of the quarter being shown; it reaches 4 after the fourth press, and from then on
     * showCurrentSegment leaves the image unchanged.
     */
    private int stepIndex = 0; // 当前阶段：0-3
    private OrderCallback callback;
    private Context context;
    /**
     * Letters chosen so far, each followed by a space except the last, so presses F, B, L, R give
     * "F B L R".
     */
    private String curOrder="";

    public interface OrderCallback {
        void onOrderComplete(String order);
    }

    public ChannelOrderDialog(Context context, OrderCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 设置宽度为屏幕宽度的90%，高度自适应
            window.setLayout((int)(context.getResources().getDisplayMetrics().widthPixels * 0.9),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Back and outside touches can't close the dialog, so it ends only through the delayed
        // dismiss after the fourth choice.
        setCancelable(false);
    }



    private void bindViews() {
        imageView = findViewById(R.id.imageView);
        buttonContainer = findViewById(R.id.buttonContainer);
    }


    /**
     * Returns false when the file is absent, when decodeFile gives null, or when anything throws;
     * the thrown case is also logged through AppDirs.
     */
    private boolean loadImage() {
        try {

            File file=new File(CalibrationActivity.calibrationDir,"AVM_0.jpg");
            if(file.exists()){
                currentImage = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else return false;
            return currentImage != null;
        } catch (Exception e) {
            AppDirs.logError("ChannelOrderDialog","setupImage",e);
            return false;
        }
    }

    private void showCurrentSegment() {
        if (stepIndex > 3) return; // 越界检查

        Bitmap segment = null;
        // Images taller than 2700 pixels are cut into four full-width horizontal strips, e.g. a
        // height of 2880 gives 720-pixel strips and stepIndex 2 starts at y = 1440; shorter images
        // are cut into a 2x2 grid instead.
        if (currentImage.getHeight() > 2700) {
            // 等分全景模式（所有stage都显示纵向等分图）
            segment = Bitmap.createBitmap(currentImage,
                    0,
                    currentImage.getHeight()/4 * stepIndex, // 每等分高度 = 总高度/4
                    currentImage.getWidth(),
                    currentImage.getHeight()/4); // 固定显示1/4高度
        } else {
            // 2x2分块模式
            int w = currentImage.getWidth()/2;
            // Integer halving drops an odd last row or column, e.g. 1281x721 gives 640x360 tiles
            // and tile 3 starts at (640, 360).
            int h = currentImage.getHeight()/2;
            switch (stepIndex) {
                case 0: segment = Bitmap.createBitmap(currentImage, 0, 0, w, h); break; // 左上
                case 1: segment = Bitmap.createBitmap(currentImage, w, 0, w, h); break;  // 右上
                case 2: segment = Bitmap.createBitmap(currentImage, 0, h, w, h); break;  // 左下
                case 3: segment = Bitmap.createBitmap(currentImage, w, h, w, h); break;  // 右下
            }
        }
        imageView.setImageBitmap(segment);
    }

    /**
     * Only the pressed button is disabled, so each channel can be picked once per round; stepIndex
     * moves first so that showCurrentSegment draws the next quarter.
     */
    private void onButtonPressed(String channel,View v) {

        // 点击后禁用按钮，防止重复点击
        v.setEnabled(false);

        // 进入下一个阶段
        stepIndex++; // 必须先更新索引
        showCurrentSegment();
        // The fourth press appends its letter with no trailing space and posts the callback to the
        // main looper; the dialog closes 3000 ms later while the last quarter is still shown.
        if (stepIndex == 4) {
            curOrder=curOrder+channel;
            XLog.tag("ChannelOrderDialog").i("Cur order : "+curOrder);
            // 使用 Handler 确保在主线程执行回调
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onOrderComplete(curOrder);
                    }
                }
            });
            // 延迟3秒后关闭当前dialog
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();


                }
            },3000);
        }else{
            curOrder=curOrder+channel+" ";
        }
    }

    private void setupButtons() {
        Button btnF = buttonContainer.findViewById(R.id.btn_F);
        Button btnB = buttonContainer.findViewById(R.id.btn_B);
        Button btnL = buttonContainer.findViewById(R.id.btn_L);
        Button btnR = buttonContainer.findViewById(R.id.btn_R);
        Button btnReset=buttonContainer.findViewById(R.id.btnReset);
        // 设置按钮事件
        btnF.setOnClickListener(v -> onButtonPressed("F",v));
        btnB.setOnClickListener(v -> onButtonPressed("B",v));
        btnL.setOnClickListener(v -> onButtonPressed("L",v));
        btnR.setOnClickListener(v -> onButtonPressed("R",v));
        // Reset sets stepIndex back to 0, clears curOrder, redraws quarter 0 and re-enables every
        // child of buttonContainer.
        btnReset.setOnClickListener(v -> {
            stepIndex = 0;      // 重置进度
            curOrder = "";

            showCurrentSegment(); // 恢复第一阶段图像
            // 重新启用所有按钮
            for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                buttonContainer.getChildAt(i).setEnabled(true);
            }

        });

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_channel_order);

        // 先尝试加载图片
        if (!loadImage()) {
            return; // 图片加载失败则不初始化界面
        }

        setupWindow();
        bindViews();
        setupButtons();
        showCurrentSegment();

        }
    }
