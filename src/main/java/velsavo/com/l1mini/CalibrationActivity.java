/*
 * Lets the user fine-tune one surround-view camera's calibration by editing four corner points and
 * three angle sliders, then previewing and saving the result. Parameters are kept as
 * comma-separated strings per camera key in a JSON config, turned into an 11-element double array
 * (yaw, roll, four x/y corners, pitch) and back into a command string for
 * L1BGControl.ProcessAVMJPG. ProcessAVMJPG runs on worker threads; the activity learns it has
 * finished by polling for its output JPEGs, then posts the image updates to the main-thread
 * handler. The load button must run first: it fills the AVM file list, sets calibrationReady and
 * produces the first preview, and only then do the sliders react. The remapRunning flag,
 * avmFiles/avmIndex and calibrationKey are shared between the UI callbacks and those threads.
 */
package velsavo.com.l1mini;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.util.ArrayList;

public class CalibrationActivity extends AppCompatActivity {
    // 路径
    public static final String calibrationDir = AppDirs.rootDir + "Calibration/";
    /**
     * Deleted before each load, then shown in the top image view one second later if it exists by
     * then.
     */
    final String orgImagePath = calibrationDir + "L1_Org.jpg";
    /**
     * Loaded into the corner editor after each remap; generateRemap deletes it before processing
     * so a stale copy is never shown.
     */
    final String remapImagePath = calibrationDir + "L1_0.jpg";
    /**
     * The appearance of this file is the signal that processing has finished; generateRemap and
     * the reset path both test for it.
     */
    final String adjustImagePath = calibrationDir + "L1_1.jpg";

    /**
     * Null until the first load click calls loadAvmFiles; afterwards holds every file in the
     * calibration directory whose name contains "AVM_".
     */
    ArrayList<File> avmFiles = null;
    /**
     * Index into avmFiles; "next image" clicks advance it and wrap back to 0 past the last entry.
     */
    int avmIndex = 0;
    /**
     * Bound to the main looper in setup; worker threads use it for every UI change.
     */
    Handler handler = null;
    QuadrilateralView quadrilateralView = null;
    Context context = null; // 子线程更新 Toast 用
    /**
     * Maps each camera key (for example BSD_FE_LB) to its parameter string in the format produced
     * by toCmdString.
     */
    JsonConfig calibrationConfig = new JsonConfig(AppDirs.rootDir + "L1.json");
    SharedPreferences prefs = null;
    /**
     * One of the four type codes below, set from the spinner position and passed unchanged to
     * ProcessAVMJPG.
     */
    int calibrationType = 0;
    String calibrationKey = "";
    /**
     * Starts at -1, so the first spinner selection always counts as a change and sets the button
     * text to the load label.
     */
    int lastCalibrationType = -1;

    ImageView originalImageView = null;
    ImageView adjustImageView = null;
    ImageView exampleImageView = null;

    // 翻滚、偏转、俯仰调节条
    SeekBar rollSeekBar = null;
    SeekBar yawSeekBar = null;
    SeekBar pitchSeekBar = null;
    /**
     * Slider positions in whole degrees; buildParams converts them to radians.
     */
    int rollValue = 0;
    int pitchValue = 0;
    int yawValue = 0;
    /**
     * Set to 1 while a generateRemap worker runs and reset to 0 on each of its exit paths; only
     * UI-triggered remaps are refused while it is 1.
     */
    int remapRunning = 0; // 防止 UI 上的更新太过于频繁导致重叠

    // 要先加载到图片以后才能开始调节
    boolean calibrationReady = false;

    // 校准的类型
    final int typeLeftBack = 2;
    /**
     * Order of these codes differs from the spinner order: position 1 maps to right-back (4) and
     * position 2 to left-front (3).
     */
    final int typeLeftFront = 3;
    final int typeRightBack  = 4;
    final int typeRightFront = 5;


    /**
     * 将 double 数组转成 String 类型的命令行
     * @param values double 数组
     * @return String 类型的命令行
     */
    private String toCmdString(double []values) {
        // Builds the string field by field and needs at least ten values. Example: {0.0873, 0,
        // 100.4, 50.6, 300, 50, 300, 200, 100, 200, 0.0349} gives
        // "0.087,0.000,100,51,300,50,300,200,100,200,0.035".
        StringBuilder sb = new StringBuilder();

        // 前两个参数是偏转角和翻滚角
        for (int i = 0; i < 2; i++) {
            sb.append(String.format("%.3f,", values[i]));
        }

        // 后面 8 个参数是四个角的坐标，四舍五入取整
        // 最后一个参数是俯仰角
        for (int i = 2; i < 10; i++) {
            // Adding 0.5 before the int cast rounds non-negative coordinates half up: 120.5
            // becomes 121, 120.49 becomes 120.
            sb.append(String.format("%d,", (int) (values[i] + 0.5)));
        }
        // With exactly ten values the string ends in a comma and carries no pitch field.
        if (values.length > 10) {
            sb.append(String.format("%.3f", values[10]));
        }

        return sb.toString();
    }

    /**
     * Order matters: the handler and context must exist before any worker calls showToast, and the
     * config must be loaded before the gate check. If the left-back key is absent the activity
     * opens MainActivity and returns without binding any views or listeners.
     */
    private void setup(Bundle savedInstanceState) {

        //mkdir 校准图片存储目录
        File dir = new File(calibrationDir);
        // mkdir creates only the last directory level, so AppDirs.rootDir must already exist.
        if (!dir.exists()) {
            dir.mkdir();
        }
        Button nextImgButton = (Button)findViewById(R.id.btn_NextImg);
        // Stays disabled until the polling thread below finds AVM_0.jpg.
        nextImgButton.setEnabled(false);

        //获取主线程的handler
        handler = new Handler(getMainLooper());
        context = this;
        calibrationConfig.loadFromFile();

        if (calibrationConfig.getValue("BSD_FE_LB") == null) {
            showToast("尚未配置好环视摄像头，无法进行微调");
            startActivity(new Intent(this, MainActivity.class));
            return;
        }

        // Checks up to 100 times at 500 ms intervals, about 50 seconds, for the exported
        // AVM_0.jpg. The toast appears only on the first miss. If the file never appears the load
        // button stays disabled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(calibrationDir + "AVM_0.jpg");
                    for (int i = 0; i < 100; i++) {
                        if (file.exists()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    nextImgButton.setEnabled(true);
                                }
                            });
                            return;
                        }
                        else if (i == 0) {
                            showToast("正在导出当前环视画面");
                        }
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        //获取ImageView
        bindViews();
    }

    /**
     * Binds the views and listeners. Restoring the spinner selection fires onItemSelected, which
     * writes to prefs, so onCreate must set prefs before calling setup.
     */
    private void bindViews() {
        // 绑定图片
        originalImageView = (ImageView)findViewById(R.id.img_CalibrationOrg);
        adjustImageView = (ImageView)findViewById(R.id.img_CalibrationAdjust);
        exampleImageView = (ImageView)findViewById(R.id.img_CalibrationExample);

        // 绑定 QuadrilateralView
        quadrilateralView = (QuadrilateralView)findViewById(R.id.img_SetCalibration);
        // Each corner edit regenerates the preview at once through refreshImageFromUi.
        quadrilateralView.setEditable(true);
        quadrilateralView.setCornersChangedListener(new QuadrilateralView.CornersChangedListener() {
            @Override
            public void onCornersChanged() {
                refreshImageFromUi();
            }
        });

        final Button resetButton = (Button)findViewById(R.id.btn_ResetCalibrationArea);
        final Button saveButton = (Button)findViewById(R.id.btn_SaveCalibrationArea);
        Spinner spinner = (Spinner)findViewById(R.id.Spinner_CalibrationType);
        final Button nextImgButton = (Button)findViewById(R.id.btn_NextImg);
        // If the layout has no spinner, none of the button or slider listeners below are attached.
        if (spinner != null) {

            // 绑定事件
            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The action is read but not used, and returning false leaves the touch to the
                    // spinner's own handling.
                    event.getAction();
                    return false;
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(position == 0) {
                        calibrationType = typeLeftBack;
                        calibrationKey = "BSD_FE_LB";
                    } else  if (position == 1) {
                        calibrationType = typeRightBack;
                        calibrationKey = "BSD_FE_RB";
                    } else if (position == 2) {
                        calibrationType = typeLeftFront;
                        calibrationKey = "BSD_FE_LF";
                    } else if (position == 3) {
                        calibrationType = typeRightFront;
                        calibrationKey = "BSD_FE_RF";
                    }

                    // 当切换图片类型时修改按下的文字
                    if (lastCalibrationType != calibrationType)
                        nextImgButton.setText("加载");

                    // 更新示范图片
                    updateExampleImage();

                    lastCalibrationType = calibrationType;

                    // Stores the spinner position, not the type code; it is read back below on the
                    // next launch.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("CalibrationType", position);
                    editor.apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Restores the last camera choice; the selection listener then sets calibrationType
            // and calibrationKey from it.
            int savedPosition = prefs.getInt("CalibrationType", 0);
            XLog.tag("CalibrationActivity").i("CalibrationType setting : " + savedPosition);
            spinner.setSelection(savedPosition, true);

            // 绑定按钮事件
            nextImgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled to block repeat clicks; re-enabled on the failure returns below or
                    // by the delayed runnable.
                    nextImgButton.setEnabled(false);

                    // 重新加载 AVM 图片列表，并定位到 AVM_0
                    if (! nextImgButton.getText().equals("换一张"))
                    {
                        loadAvmFiles();
                        avmIndex = 0;
                        // If no name contains AVM_0.jpg, avmIndex stays at 0.
                        for (int i = 0; i < avmFiles.size(); i++)
                        {
                            if (avmFiles.get(i).getName().contains("AVM_0.jpg")) {
                                XLog.tag("CalibrationActivity").i("AVM_0 index : " + i);
                                avmIndex = i;
                                break;
                            }
                        }
                    }
                    else // 换一张
                    {
                        avmIndex++;
                        if (avmIndex >= avmFiles.size())
                            avmIndex = 0;
                    }

                    FileUtil.deleteFile(orgImagePath);
                    // The stored string must be non-empty and parse into at least three numbers
                    // before any processing starts.
                    String cfgString = calibrationConfig.getValue(calibrationKey);
                    if (cfgString == null || cfgString.length() == 0) {
                        showToast("读取配置文件失败！当前Key : " + calibrationKey);
                        nextImgButton.setEnabled(true);
                        return;
                    }
                    final double[] values = parseParams(cfgString);
                    if (values == null || values.length < 3) {
                        showToast("解析配置文件失败！当前key : " + calibrationKey);
                        nextImgButton.setEnabled(true);
                        return;
                    }
                    showToast("开始加载图片");
                    // First asks for an image with all eleven fields zero, which gives the
                    // unadjusted view, then waits 500 ms and remaps with the stored values.
                    // isFromUi is false, so the busy flag cannot reject this call.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 生成一张未调节过的图片
                                L1BGControl.getInst().ProcessAVMJPG(getCurrentAvmPath(), calibrationType,
                                        "0,0,0,0,0,0,0,0,0,0,0");
                                Thread.sleep(500);

                                // 根据配置文件生成一张图片
                                generateRemap(getCurrentAvmPath(), calibrationType, values, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    // 1s 之后显示图片
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextImgButton.setEnabled(true);
                            resetButton.setEnabled(true);
                            saveButton.setEnabled(true);

                            // With a single AVM file the label stays in load mode, so each click
                            // reloads the list.
                            if (avmFiles.size() > 1)
                                nextImgButton.setText("换一张");

                            calibrationReady = true;
                            if (new File(orgImagePath).exists()) {
                                Bitmap bm = BitmapFactory.decodeFile(orgImagePath);
                                originalImageView.setImageBitmap(bm);
                            }
                        }
                    }, 1000);
                }
            });

            // Reset deletes the camera's stored string and asks GetCameraInfo to provide it again.
            // On success it waits a second, reloads the config, and regenerates the preview from
            // the fresh value; the button is re-enabled on each failure path.
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetButton.setEnabled(false);

                    calibrationConfig.removeKey(calibrationKey);
                    calibrationConfig.saveToFile(false);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (! L1BGControl.getInst().GetCameraInfo(calibrationKey)) {
                                    showToast("重置失败");
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            resetButton.setEnabled(true);
                                        }
                                    });
                                } else {
                                    Thread.sleep(1000);
                                    calibrationConfig.loadFromFile();
                                    final String cfgString = calibrationConfig.getValue(calibrationKey);
                                    if (cfgString == null || cfgString.length() == 0) {
                                        showToast("无法重置");
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                resetButton.setEnabled(true);
                                            }
                                        });
                                        return;
                                    }
                                    // If the string has fewer than ten fields, toCmdString throws
                                    // inside generateRemap; the exception is caught and printed
                                    // below.
                                    final double[] values = parseParams(cfgString);

                                    generateRemap(getCurrentAvmPath(), calibrationType, values, false);
                                    // generateRemap deletes the adjusted image before it starts
                                    // its thread, so an existing file one second later must be new
                                    // output.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (new File(adjustImagePath).exists())
                                                resetButton.setEnabled(true);
                                            else
                                                showToast("无法重置，请重启尝试一次");
                                        }
                                    }, 1000);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });

            // Saves the current corners and slider angles (in radians) under the selected key,
            // then after 500 ms asks RebuildLUT to apply them and reports the result in a toast.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    saveButton.setEnabled(false);

                    double[] values = buildParams();
                    final String str = toCmdString(values);
                    calibrationConfig.setValue(calibrationKey, str);
                    calibrationConfig.saveToFile();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                if (! L1BGControl.getInst().RebuildLUT(calibrationKey))
                                    showToast("保存失败");
                                else
                                    showToast("保存成功，您可以实时查看效果");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    saveButton.setEnabled(true);
                                }
                            });
                        }
                    }).start();
                }
            });

            // 绑定滚动条
            rollSeekBar = (SeekBar)findViewById(R.id.SB_CalibrationRoll);
            final TextView rollLabel = (TextView)findViewById(R.id.txt_CalibrationRoll);
            rollSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only a progress of zero reaches this branch, so the plain label is shown at
                    // the centre position.
                    if (progress > 0)
                        rollLabel.setText(String.format("顺时针转%d度", progress));
                    else if (progress >= 0)
                        rollLabel.setText("翻滚角");
                    else
                        rollLabel.setText(String.format("逆时针转%d度", -progress));
                    // The value follows the slider live, but the preview is regenerated only when
                    // tracking stops.
                    rollValue = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Shows the roll demonstration image while dragging; updateExampleImage on
                    // release swaps the camera-specific image back in.
                    if (! calibrationReady)
                        return;
                    // 翻滚时显示示范图
                    exampleImageView.setImageResource(R.drawable.roll_example);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (! calibrationReady)
                        return;
                    rollValue = seekBar.getProgress();
                    refreshImageFromUi();
                    updateExampleImage();
                }
            });
            // Only sets the slider to zero; angles from a loaded config string are not applied to
            // the sliders, and buildParams reads the slider values.
            rollSeekBar.setProgress(0);

            yawSeekBar = (SeekBar) findViewById(R.id.SB_CalibrationYaw);
            final TextView yawLabel = (TextView)findViewById(R.id.txt_CalibrationYaw);
            yawSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress > 0)
                        yawLabel.setText(String.format("往左侧转%d度", progress));
                    else if (progress >= 0)
                        yawLabel.setText("偏转角");
                    else
                        yawLabel.setText(String.format("往右侧转%d度", -progress));
                    yawValue = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (! calibrationReady)
                        return;
                    yawValue = seekBar.getProgress();
                    refreshImageFromUi();
                    updateExampleImage();
                }
            });
            yawSeekBar.setProgress(0);

            pitchSeekBar = (SeekBar) findViewById(R.id.SB_CalibrationPitch);
            final TextView pitchLabel = (TextView)findViewById(R.id.txt_CalibrationPitch);
            pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress > 0)
                        pitchLabel.setText(String.format("往地面转%d度", progress));
                    else if (progress >= 0)
                        pitchLabel.setText("俯仰角");
                    else
                        pitchLabel.setText(String.format("往天空转%d度", -progress));
                    pitchValue = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (! calibrationReady)
                        return;
                    pitchValue = seekBar.getProgress();
                    refreshImageFromUi();
                    updateExampleImage();
                }
            });
            pitchSeekBar.setProgress(0);
        }
    }

    // 根据摄像头更新示范图片
    private void updateExampleImage() {
        // Chooses the rear or front demonstration image from the type code; any other code leaves
        // the image unchanged.
        if (calibrationType == typeLeftBack || calibrationType == typeRightBack)
            exampleImageView.setImageResource(R.drawable.back_example);
        else if (calibrationType == typeLeftFront || calibrationType == typeRightFront)
            exampleImageView.setImageResource(R.drawable.front_example);
    }

    /**
     * 当通过 QuadrilateralView 或 SeekBar 设置了参数后更新图片
     */
    private void refreshImageFromUi() {
        // Passes isFromUi as true, so edits made while a remap is running are refused with a
        // toast. Exceptions such as an empty file list are logged, not thrown back into the
        // listener.
        try {
            generateRemap(getCurrentAvmPath(), calibrationType, buildParams(), true);
        } catch (Exception e) {
            XLog.tag("CalibrationActivity").i("RefushImageByUI error : " + e.toString());
            XLog.tag("CalibrationActivity").i(Log.getStackTraceString(e));
        }
    }

    /**
     * 根据 QuadrilateralView 顶点和三个 SeekBar 构建参数
     * @return double 数组
     */
    private double[] buildParams() {
        // Slider degrees become radians, so 5 gives about 0.0873, which toCmdString prints as
        // "0.087".
        double rollVal = Math.toRadians(rollValue);
        double yawVal = Math.toRadians(yawValue);
        double pitchVal = Math.toRadians(pitchValue);

        // Each corner fills two slots starting at index 2 (x then y), so four corners cover
        // indices 2 to 9; slots left unfilled by fewer corners stay 0.
        PointF[] corners = quadrilateralView.getCorners();
        double[] params = new double[11];
        params[0] = yawVal;
        params[1] = rollVal;
        for (int i = 0; i < corners.length; i++) {
            params[2 + i * 2] = corners[i].x;
            params[3 + i * 2] = corners[i].y;
        }
        params[10] = pitchVal;
        return params;
    }

    /**
     * Returns true when at least one AVM file was found.
     */
    private boolean loadAvmFiles() {
        avmFiles = FileUtil.listFilesContaining(calibrationDir, "AVM_");
        return (avmFiles.size() != 0);
    }

    /**
     * Needs avmFiles loaded and avmIndex within its bounds.
     */
    String getCurrentAvmPath(){
        return avmFiles.get(avmIndex).getPath();
    }

    /**
     * The busy check, file deletion and string building run on the caller's thread; the processing
     * call, polling and image loading run on a new worker thread.
     */
    void generateRemap(final String avmPath, final int type, final double[] params, final boolean isFromUi) {
        if (params == null)
            return;

        // 防止工作线程重叠
        if (isFromUi && remapRunning == 1) {
            showToast("正在处理，请稍候");
            return;
        }
        remapRunning = 1;

        // 首先清除上次遗留的图片，确保处理完后确实生成了新的调节后图片
        FileUtil.deleteFile(remapImagePath);
        FileUtil.deleteFile(adjustImagePath);

        // 从 double 数组转成命令行字符串
        final String cmdStr = toCmdString(params);
        XLog.tag("CalibrationActivity").i("Remap cmd : " + cmdStr);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    L1BGControl.getInst().ProcessAVMJPG(avmPath, type, cmdStr);

                    // 轮询等待
                    File file = new File(adjustImagePath);
                    // Polls for up to 100 × 100 ms, about 10 seconds, before reporting failure.
                    for (int i = 0; i < 100; i++) {
                        Thread.sleep(100);
                        if (file.exists())
                            break;
                    }
                    if (!file.exists()) {
                        showToast("生成图片失败！");
                        remapRunning = 0;
                        return;
                    }

                    // UI 相关的操作在主线程里面完成
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 加载未调之前的图片，并设置相关顶点坐标
                            quadrilateralView.setImageBitmap(BitmapFactory.decodeFile(remapImagePath));
                            // Corners are read from params starting at index 2, so the editor
                            // shows the points that were just applied.
                            quadrilateralView.setCorners(params, 2);

                            // 加载调节后的图片
                            adjustImageView.setImageBitmap(BitmapFactory.decodeFile(adjustImagePath));
                        }
                    });
                    // Cleared as soon as the update is posted, possibly before the main thread has
                    // decoded the bitmaps.
                    remapRunning = 0;
                } catch (Exception e) {
                    XLog.tag("CalibrationActivity").i("GenerateRemapCrop error : " + e.toString());
                    XLog.tag("CalibrationActivity").i(Log.getStackTraceString(e));
                    remapRunning = 0;
                }
            }
        }).start();
    }

    /**
     * Splits on commas, and any field that fails to parse becomes 0. Example: "0.1,abc,5" gives
     * {0.1, 0, 5}. Java's split drops trailing empty fields, so "1,2," yields two values.
     */
    public double[] parseParams(String cmd) {
        String[] items = cmd.split(",");
        double[] values = new double[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                values[i] = Double.parseDouble(items[i]);
            } catch (NumberFormatException nfe) {
                values[i] = 0;
                nfe.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Shows the toast directly on the main thread and otherwise posts it, so worker threads may
     * call this freely once setup has set handler and context.
     */
    void showToast(final String str) {
        XLog.tag("CalibrationActivity").i("Toast str : " + str);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen once from the orientation at creation time.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_calibration_landscape);
        } else {
            setContentView(R.layout.activity_calibration_portait);
        }
        // Must be assigned before setup, because restoring the spinner selection reads and writes
        // these preferences.
        prefs = getSharedPreferences("L1Setting", Activity.MODE_PRIVATE);
        setup(savedInstanceState);
    }
}
