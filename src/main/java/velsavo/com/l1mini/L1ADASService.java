/*
 * Runs an Android service that shows camera feeds as floating system windows around a draggable,
 * zoomable info window, and switches which feeds are visible in response to vehicle broadcasts,
 * blind-spot results and user taps. The first onStartCommand loads settings, builds the windows,
 * loads the warning sounds and then starts receiving: a frame callback, a connection poll thread, a
 * broadcast socket reader thread and a BSD result handler. Every visibility change goes through
 * applyViewState, which asks bgControl to activate the streams for a state and has applyViewType
 * add, remove or update windows on the main thread. updateViewsPosition then lays the windows out
 * around the info window and records currentViewType. The state is a bit mask shared by all these
 * paths: 0x1 and 0x2 are the right and left images of the bsd window, 0x4 the back window, 0x10
 * and 0x20 the right and left images of the forward window, and 0x40 the front window.
 */
package velsavo.com.l1mini;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvishew.xlog.XLog;

import java.io.FileWriter;
import java.net.Socket;
import java.util.regex.Pattern;

/**
 * Keeps every overlay window, its layout params and the driving state in plain fields that are
 * shared by the broadcast thread, the frame callback, the BSD handler and the main thread. Window
 * work is funnelled onto the main looper through handler, and only updateViewsPosition and the
 * info show and hide methods take a lock.
 */
public class L1ADASService extends Service {
    String tag = L1ADASService.class.getSimpleName();
    /**
     * Shared L1BGControl instance. The service uses it to activate camera streams, register the
     * frame callback, start the YUV receive thread and report turning and BSD function states.
     */
    public static L1BGControl bgControl = L1BGControl.getInst();
    Context context;
    Handler handler;
    WindowManager windowManager;
    LinearLayout bsdWindow;
    LinearLayout backWindow;
    LinearLayout forwardWindow;
    LinearLayout frontWindow;
    RelativeLayout bsdInfoLayout;
    ImageView bsdLeftImage;
    ImageView bsdRightImage;
    ImageView bsdSplitImage;
    ImageView forwardLeftImage;
    ImageView forwardRightImage;
    ImageView forwardSplitImage;
    ImageView backImage;
    ImageView frontImage;
    ImageView leftSideImage;
    ImageView rightSideImage;
    ImageView leftWarnImage;
    ImageView rightWarnImage;
    ZoomView infoZoomView;
    /**
     * Opened as "L1Setting" in onStartCommand. It holds the feature switches, the info window
     * position and size, the last accepted tap state (mClickViewState) and ShowBSDInfo.
     */
    SharedPreferences preferences;
    ShutdownBroadcastReceiver shutdownReceiver = new ShutdownBroadcastReceiver();
    Bitmap bsdLeftBitmap = null;
    Bitmap bsdRightBitmap = null;
    Bitmap forwardLeftBitmap = null;
    Bitmap forwardRightBitmap = null;
    Bitmap backBitmap = null;
    Bitmap frontBitmap = null;
    /**
     * For the four feed windows, a params alpha of 1 means attached and 0 means detached.
     * applyViewType adds a window only when alpha is 0 and removes it only when alpha is 1, so
     * alpha has to change together with addView and removeView. For the info window, any alpha
     * above 0 means attached.
     */
    WindowManager.LayoutParams bsdWindowParams = new WindowManager.LayoutParams();
    WindowManager.LayoutParams backWindowParams = new WindowManager.LayoutParams();
    WindowManager.LayoutParams forwardWindowParams = new WindowManager.LayoutParams();
    WindowManager.LayoutParams frontWindowParams = new WindowManager.LayoutParams();
    WindowManager.LayoutParams infoWindowParams = new WindowManager.LayoutParams();
    Pattern speedPattern = Pattern.compile("speed = ([\\d.-]+)");
    long reservedTimestamp = 0;
    int reservedCount = 0;
    long avmOpenTime = 0;
    int frameCount = 0;
    /**
     * Wall-clock time of the last frame received. applyViewState reads it 500 ms after activating
     * streams to decide whether to send the activation again.
     */
    long lastFrameTime = 0;
    /**
     * 当前显示状态
     */
    int currentViewType = 0;
    int reservedIndex = -1;
    /**
     * 用户点击当前显示状态
     */
    int clickViewState = 0;
    /**
     * Both are set in createWindows; screenHeight is the metric height minus 48 pixels and bounds
     * the vertical stacking in updateViewsPosition.
     */
    int screenWidth;
    int screenHeight;
    float reservedRatio = 0;
    /**
     * 情景模式窗口缩放比例
     */
    float infoScale = 1.0f;
    /**
     * 情景模式窗口位置
     */
    Point infoPosition = new Point();
    /**
     * 情景模式窗口大小范围
     */
    int[] infoWidthRange = new int[2];
    /**
     * Index 0 holds the minimum size (540x180) and index 1 the maximum computed in createWindows.
     * onScale clamps on width only and then takes the height from the same index.
     */
    int[] infoHeightRange = new int[2];
    /**
     * 本程序的全局设置项
     */
    int fcpEnabled = 0;
    //盲点检测时自动弹出侧面画面
    int bsdShowCondition = 0;
    //盲点检测提示灯与声音警报开关
    int bsdWarning = 0;
    //转向辅助
    int turningAssistLevel = 0;
    //变道辅助
    int laneChangeAssistLevel = 0;
    //SYNC模式，方向盘转向也触发变道辅助
    int swSync = 0;
    //深度刹车功能
    int deepBrakeEnabled = 0;
    /**
     * Splits assist choice by speed: at or below 15 turning assist is used, above 15 lane-change
     * assist, both for turn signal broadcasts and for speed changes while a signal is on.
     */
    final float speedThreshold = 15;

    /**
     * 盲点警报灯显示掩码，1：左侧，2：右侧
     */
    int sideWarnMask = 0;
    /**
     * 盲点检测结果掩码，2：左侧有车，1：右侧有车
     */
    int sideWarnFlags = 0;
    /**
     * 情景模式窗口是否隐藏
     */
    boolean bsdInfoHidden = false;
    /**
     * Serializes hideBsdInfo and showBsdInfo so that bsdInfoHidden and the info window's
     * attachment change together.
     */
    Object bsdLock = new Object();
    /**
     * Set by onReverseStart and cleared by onReverseStop. While set, speed changes, turn signals,
     * steering, deep brake and BSD results don't change the view.
     */
    boolean inReverse = false;
    /**
     * True during the 5 seconds after a DeepBrake broadcast; turn signal, steering and BSD pop-ups
     * are ignored meanwhile so the view captured before braking can be restored.
     */
    boolean deepBraking = false;
    /**
     * Opacity of the info window while no feed is shown; 1 is used while any feed window is
     * wanted.
     */
    float fBSDInfoAlpha = 0.3f;
    /**
     * Set by the connection poll thread in startReceiving once bgControl reports connected; it
     * gates deep brake, turn signals, steering, BSD results and taps on the info window.
     */
    boolean cameraConnected = false;
    boolean reservedFlag = false;
    boolean reservedSwitch = false;
    long lastToastTime = 0;
    /**
     * Last value parsed from a Gear: broadcast; a value of 2 calls onReverseStart and blocks deep
     * brake and turn-signal handling.
     */
    int gear = 0;
    float speed = 0;
    float prevSpeed = 0;
    long reservedMillis = 0;
    long reservedDuration = 0;
    int reservedMode = 0;
    int leftSoundId = 0;
    int rightSoundId = 0;
    /**
     * Built in initSound; leftSoundId and rightSoundId above are its sample ids, played on LT_ON
     * and RT_ON.
     */
    SoundPool soundPool = null;
    /**
     * 0 for none, 1 for left, 2 for right. It is set non-zero only when the speed-chosen assist
     * level is enabled, and onSpeedChanged acts only while it is non-zero.
     */
    int turnSignal = 0;
    /**
     * Steering direction from SWA_L (1) and SWA_R (2), reset to 0 by SWA_OFF; onBsdResult makes no
     * automatic pop-up while it is non-zero.
     */
    int swaState = 0;
    /**
     * Held by updateViewsPosition while it rewrites the shared layout params and currentViewType,
     * so a drag or zoom relayout and a state change don't interleave.
     */
    Object viewLock = new Object();
    FileWriter logWriter = null;
    int reservedNumber = 0;
    boolean reservedEnabled = false;

    /**
     * Runs on the broadcast reader thread for each Speed message and re-checks assist when speed
     * moves across the threshold with a signal on. Rising speed above 15 picks lane-change assist,
     * falling speed at or below 15 picks turning assist. E.g. prevSpeed 14 and newSpeed 20 with
     * turnSignal 1 calls triggerLaneChangeAssist(1); equal speeds trigger nothing.
     */
    private void onSpeedChanged(float newSpeed, float prevSpeed) {
        if (inReverse) {
            return;
        }
        if (turnSignal > 0) {
            if (newSpeed > speedThreshold && prevSpeed < newSpeed) {
                triggerLaneChangeAssist(turnSignal);
                return;
            }
            if (newSpeed <= speedThreshold && prevSpeed > newSpeed) {
                triggerTurningAssist(turnSignal);
            }
        }
    }

    /**
     * Maps a direction and turningAssistLevel to a state. Left (1) gives 0x40 at level 1, 0x20 at
     * level 2 and 0x60 (both) at level 3; right (2) gives 0x40, 0x10 and 0x50. Level 0 or any
     * other direction leaves toState 0 and nothing changes.
     */
    private void triggerTurningAssist(int turnDirection) {
        int toState = 0;
        if (turnDirection == 1) {
            if (turningAssistLevel == 1) {
                toState = 0x40;
            } else if (turningAssistLevel == 2) {
                toState = 0x20;
            } else if (turningAssistLevel == 3) {
                toState = 0x60;
            }
        } else {
            if (turnDirection == 2) {
                if (turningAssistLevel == 1) {
                    toState = 0x40;
                } else if (turningAssistLevel == 2) {
                    toState = 0x10;
                } else if (turningAssistLevel == 3) {
                    toState = 0x50;
                }
            }
        }
        // Skips a state that is already shown, so repeated signals don't send the stream
        // activation again.
        if (toState != 0 && toState != currentViewType) {
            XLog.tag(tag).i("Turning assist,ST : " + toState);
            applyViewState(toState);
        }
    }

    /**
     * 显示或者隐藏盲点警告器
     *
     * @param leftOrRight 左侧或者右侧的警告器
     * @param on          显示或者隐藏
     */
    private void setSideWarning(boolean leftOrRight, boolean on) {
        // Each warning image gets half the info window's width and its full height; the left one
        // has a right margin of w and the right one a left margin of w, placing them in opposite
        // halves. E.g. width 720 gives w 360.
        int w = infoWindowParams.width / 2;
        int h = infoWindowParams.height;
        RelativeLayout.LayoutParams params = null;
        if (leftOrRight) {
            if (on) {
                leftWarnImage.setVisibility(View.VISIBLE);
                params = (RelativeLayout.LayoutParams) leftWarnImage.getLayoutParams();
                params.width = w;
                params.height = h;
                params.setMargins(0, 0, w, 0);
                leftWarnImage.setLayoutParams(params);
                // sideWarnMask tracks which warning images are visible: bit value 1 for left, 2
                // for right, cleared with the complementary masks below.
                sideWarnMask |= 1;
            } else {
                leftWarnImage.setVisibility(View.INVISIBLE);
                sideWarnMask &= ~1;
            }
        } else {
            if (on) {
                rightWarnImage.setVisibility(View.VISIBLE);
                params = (RelativeLayout.LayoutParams) rightWarnImage.getLayoutParams();
                params.width = w;
                params.height = h;
                params.setMargins(w, 0, 0, 0);
                rightWarnImage.setLayoutParams(params);
                sideWarnMask |= 2;
            } else {
                rightWarnImage.setVisibility(View.INVISIBLE);
                sideWarnMask &= ~2;
            }
        }
    }

    /**
     * Maps a direction and laneChangeAssistLevel to a state. Left (1) gives 0x02 at level 1 and
     * 0x06 (left bsd image plus back window) at level 2; right (2) gives 0x01 and 0x05. Any other
     * level or direction leaves toState 0 and nothing changes.
     */
    private void triggerLaneChangeAssist(int turnDirection) {
        int toState = 0;
        if (turnDirection == 1) {
            if (laneChangeAssistLevel == 1) {
                toState = 0x02;
            } else if (laneChangeAssistLevel == 2) {
                toState = 0x06;
            }
        } else if (turnDirection == 2) {
            if (laneChangeAssistLevel == 1) {
                toState = 0x01;
            } else if (laneChangeAssistLevel == 2) {
                toState = 0x05;
            }
        }
        if (toState != 0 && toState != currentViewType) {
            XLog.tag(tag).i("Lane change assist,ST : " + toState);
            applyViewState(toState);
        }
    }

    /**
     * 切换各个画面的触发或者显示或者隐藏
     *
     * @param dstViewType 目标显示状态
     */
    private void applyViewType(int dstViewType) {
        try {
            XLog.tag(tag).i("SetEachVideoViews dst type : " + dstViewType);
            // Turns true when any feed window is wanted; it later chooses full or dimmed opacity
            // for the info window.
            boolean anyFeedShown = false;
            //根据目标状态执行前后左右任意4路图像的添加、移除、更新
            if ((dstViewType & L1BGControl.FORWARD_ALL) == 0) {
                if (forwardWindowParams.alpha == 1) {
                    XLog.tag(tag).i("Remove forward window");
                    windowManager.removeView(forwardWindow);
                }
                forwardWindowParams.alpha = 0f;
            } else {
                anyFeedShown = true;
                if ((dstViewType & L1BGControl.LEFT_FORWARD) > 0) {
                    forwardLeftImage.setVisibility(View.VISIBLE);
                } else {
                    forwardLeftImage.setVisibility(View.INVISIBLE);
                }
                if ((dstViewType & L1BGControl.RIGHT_FORWARD) > 0) {
                    forwardRightImage.setVisibility(View.VISIBLE);
                } else {
                    forwardRightImage.setVisibility(View.INVISIBLE);
                }
                // The split image shows only when both halves are shown, e.g. state 0x30.
                if ((dstViewType & L1BGControl.RIGHT_FORWARD) > 0 && (dstViewType & L1BGControl.LEFT_FORWARD) > 0) {
                    forwardSplitImage.setVisibility(View.VISIBLE);
                } else {
                    forwardSplitImage.setVisibility(View.INVISIBLE);
                }
                // A window that is already attached keeps its old layout here; updateViewsPosition
                // pushes the new layout at the end of this method.
                if (forwardWindowParams.alpha == 0f) {
                    XLog.tag(tag).i("Add forward window");
                    forwardWindowParams.alpha = 1f;
                    windowManager.addView(forwardWindow, forwardWindowParams);
                } else {
                    XLog.tag(tag).i("Update forward window");
                }
            }
            // Bits 0x07 keep the bsd window attached, so the back bit 0x4 alone also adds it, with
            // both side images and the split hidden.
            if ((dstViewType & L1BGControl.BACK_ALL) == 0) {
                if (bsdWindowParams.alpha == 1) {
                    XLog.tag(tag).i("Remove back window");
                    windowManager.removeView(bsdWindow);
                }
                bsdWindowParams.alpha = 0f;
            } else {
                anyFeedShown = true;
                if ((dstViewType & L1BGControl.LEFT_BACK) > 0) {
                    bsdLeftImage.setVisibility(View.VISIBLE);
                } else {
                    bsdLeftImage.setVisibility(View.INVISIBLE);
                }
                if ((dstViewType & L1BGControl.RIGHT_BACK) > 0) {
                    bsdRightImage.setVisibility(View.VISIBLE);
                } else {
                    bsdRightImage.setVisibility(View.INVISIBLE);
                }
                if ((dstViewType & L1BGControl.RIGHT_BACK) > 0 && (dstViewType & L1BGControl.LEFT_BACK) > 0) {
                    bsdSplitImage.setVisibility(View.VISIBLE);
                } else {
                    bsdSplitImage.setVisibility(View.INVISIBLE);
                }
                if (bsdWindowParams.alpha == 0f) {
                    XLog.tag(tag).i("Add back window");
                    bsdWindowParams.alpha = 1f;
                    windowManager.addView(bsdWindow, bsdWindowParams);
                } else {
                    XLog.tag(tag).i("Update back window");
                }
            }
            if ((dstViewType & L1BGControl.FRONT) == 0) {
                if (frontWindowParams.alpha == 1) {
                    XLog.tag(tag).i("Remove front window");
                    windowManager.removeView(frontWindow);
                }
                frontWindowParams.alpha = 0f;
                // The front image is cleared on both paths, so a frame from an earlier showing
                // isn't displayed before the next 0x40 frame arrives.
                frontImage.setImageBitmap(null);
            } else {
                anyFeedShown = true;
                if (frontWindowParams.alpha == 0f) {
                    XLog.tag(tag).i("Add front window");
                    frontWindowParams.alpha = 1f;
                    windowManager.addView(frontWindow, frontWindowParams);
                } else {
                    XLog.tag(tag).i("Update front window");
                }
                frontImage.setImageBitmap(null);
            }
            // The back window follows bit 0x4 alone.
            if ((dstViewType & L1BGControl.BACK) == 0) {
                if (backWindowParams.alpha == 1) {
                    XLog.tag(tag).i("Remove back window");
                    windowManager.removeView(backWindow);
                }
                backWindowParams.alpha = 0f;
            } else {
                anyFeedShown = true;
                if (backWindowParams.alpha == 0f) {
                    XLog.tag(tag).i("Add back window");
                    backWindowParams.alpha = 1f;
                    windowManager.addView(backWindow, backWindowParams);
                } else {
                    XLog.tag(tag).i("Update back window");
                }
            }
            // A detached but not hidden info window is re-added first. Because alpha is set after
            // addView, the new opacity reaches the window through the updateViewLayout call in
            // updateViewsPosition.
            if (!bsdInfoHidden) {
                //根据任意四路画面更新情景模式窗口显隐状态
                if (infoWindowParams.alpha == 0f) {
                    windowManager.addView(bsdInfoLayout, infoWindowParams);
                }
                if (anyFeedShown == true) {
                    infoWindowParams.alpha = 1f;
                } else {
                    infoWindowParams.alpha = fBSDInfoAlpha;
                }
            } else {
                // When hidden, only a window that is still attached (alpha above 0) is removed,
                // and alpha 0 records the detach.
                if (infoWindowParams.alpha > 0f) {
                    windowManager.removeView(bsdInfoLayout);
                    infoWindowParams.alpha = 0f;
                    XLog.tag(tag).i("Removing BSD info...");
                }
            }
        } catch (Exception ex) {
            XLog.tag(tag).i("SetEachVideoViews error : " + ex.toString());
            XLog.tag(tag).i(Log.getStackTraceString(ex));
        }
        // Runs even after an exception above, so the layout is still applied and currentViewType
        // recorded when it succeeds.
        updateViewsPosition(dstViewType);
    }

    /**
     * Handles one text message from the broadcast socket on its reader thread: Speed:<float>,
     * DeepBrake, Gear:<int>, LT_ON, LT_OFF, RT_ON, RT_OFF, SWA_L, SWA_R and SWA_OFF. Any other
     * text is only logged.
     */
    private void onBroadcast(String s) {
        // Only messages that set shouldLog are logged at the end. Speed messages never set it, and
        // ON or steering messages rejected before setting it aren't logged either.
        boolean shouldLog = false;
        if (s.startsWith("Speed:")) {
            // A non-numeric speed throws NumberFormatException; nothing here catches it, so it
            // reaches the reader thread's catch and ends the read loop.
            speed = Float.parseFloat(s.substring(6));
            onSpeedChanged(speed, prevSpeed);
            // prevSpeed is updated only after the call, so onSpeedChanged can compare the new
            // value with the previous one.
            prevSpeed = speed;
        } else if (s.equals("DeepBrake")) {
            shouldLog = true;
            // Deep brake is ignored when switched off, while already braking, in gear 2, in reverse,
            // or before the camera connects.
            if (deepBrakeEnabled == 0 || deepBraking || gear == 2 || inReverse) {
                return;
            }
            if (!cameraConnected) {
                return;
            }
            deepBraking = true;
            // The state before braking is captured so it can be restored 5 seconds later; state 4
            // shows the back window, with the bsd window attached and its images hidden.
            int prevViewType = currentViewType;
            applyViewState(L1BGControl.BACK);
            // The restore runs on its own thread, so applyViewState activates the streams directly
            // there and posts the window change. It clears deepBraking first and skips the restore
            // if reverse began during the wait.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                        deepBraking = false;
                        if (inReverse) {
                            return;
                        }
                        applyViewState(prevViewType);
                    } catch (Exception ex) {
                    }
                }
            }).start();
        } else if (s.startsWith("Gear:")) {
            shouldLog = true;
            String currentGear = s.substring(5);
            XLog.tag(tag).i(String.format("Current gear : %s,prev gear : %d", currentGear, gear));
            // A non-numeric gear throws here and ends the reader loop, like a bad speed.
            int curGear = Integer.parseInt(currentGear);
            // Gear 2 starts reverse handling; onReverseStart acts only on its first call while
            // inReverse is false. Leaving gear 2 for any other gear ends it.
            if (curGear == 2) {
                onReverseStart();
            } else if (gear == 2) {
                onReverseStop();
            }
            // gear is stored only after the comparison above so the previous value is still
            // available to it.
            gear = curGear;
        } else if (s.equals("LT_ON")) {
            if (gear == 2 || inReverse) {
                return;
            }
            if (!cameraConnected) {
                return;
            }
            if (deepBraking) {
                return;
            }
            shouldLog = true;
            // The left warning sound and turning state 1 fire only when warnings are on and the
            // last result kept by onBsdResult flagged the left side (value 2 in sideWarnFlags).
            if (bsdWarning > 0 && (sideWarnFlags & 2) > 0) {
                soundPool.play(leftSoundId, 1, 1, 0, 0, 1);
                bgControl.SetTurningState(1);
            }
            // Speed picks which assist to run. When the chosen assist is disabled turnSignal stays
            // 0, so later speed changes won't trigger the other assist either.
            if (speed <= speedThreshold && turningAssistLevel > 0) {
                turnSignal = 1;
                triggerTurningAssist(turnSignal);
            } else if (speed > speedThreshold && laneChangeAssistLevel > 0) {
                turnSignal = 1;
                triggerLaneChangeAssist(turnSignal);
            } else {
                turnSignal = 0;
            }
        } else if (s.equals("LT_OFF")) {
            shouldLog = true;
            // OFF messages are ignored during deep braking, so the restore after braking returns
            // to the state captured before it.
            if (deepBraking) {
                return;
            }
            turnSignal = 0;
            // Returns to the state the user last chose by tapping, dropping whatever the assist
            // showed.
            applyViewState(clickViewState);
            if (bsdWarning > 0) {
                bgControl.SetTurningState(0);
            }
        } else if (s.equals("RT_ON")) {
            if (gear == 2 || inReverse) {
                return;
            }
            if (!cameraConnected) {
                return;
            }
            if (deepBraking) {
                return;
            }
            shouldLog = true;
            // The right side uses value 1 of sideWarnFlags, the right sound and turning state 2.
            if (bsdWarning > 0 && (sideWarnFlags & 1) > 0) {
                soundPool.play(rightSoundId, 1, 1, 0, 0, 1);
                bgControl.SetTurningState(2);
            }
            if (speed <= speedThreshold && turningAssistLevel > 0) {
                turnSignal = 2;
                triggerTurningAssist(turnSignal);
            } else if (speed > speedThreshold && laneChangeAssistLevel > 0) {
                turnSignal = 2;
                triggerLaneChangeAssist(turnSignal);
            } else {
                turnSignal = 0;
            }
        } else if (s.equals("RT_OFF")) {
            shouldLog = true;
            if (deepBraking) {
                return;
            }
            turnSignal = 0;
            applyViewState(clickViewState);
            if (bsdWarning > 0) {
                bgControl.SetTurningState(0);
            }
        } else if (s.equals("SWA_L")) {
            // Steering messages are ignored unless SWSync is on, and while a turn signal is active
            // the turn signal takes priority.
            if (swSync == 0) {
                return;
            }
            shouldLog = true;
            if (turnSignal > 0) {
                return;
            }
            if (gear == 2 || inReverse) {
                return;
            }
            if (!cameraConnected) {
                return;
            }
            if (deepBraking) {
                return;
            }
            // Remembered so onBsdResult makes no pop-up while the wheel is turned.
            swaState = 1;
            triggerLaneChangeAssist(1);
        } else if (s.equals("SWA_R")) {
            if (swSync == 0) {
                return;
            }
            shouldLog = true;
            if (turnSignal > 0) {
                return;
            }
            if (gear == 2 || inReverse) {
                return;
            }
            if (!cameraConnected) {
                return;
            }
            if (deepBraking) {
                return;
            }
            swaState = 2;
            triggerLaneChangeAssist(2);
        } else if (s.equals("SWA_OFF")) {
            if (swSync == 0) {
                return;
            }
            shouldLog = true;
            if (turnSignal > 0) {
                return;
            }
            if (gear == 2 || inReverse) {
                return;
            }
            if (!cameraConnected) {
                return;
            }
            if (deepBraking) {
                return;
            }
            swaState = 0;
            // Restores the user's state plus, with auto pop-up on, the sides the last BSD result
            // flagged; e.g. clickViewState 0 and sideWarnFlags 2 gives 2, the left bsd image.
            int toState = clickViewState;
            if (bsdShowCondition > 0) {
                toState |= sideWarnFlags;
            }
            applyViewState(toState);
        } else {
            // Unrecognised text is logged too.
            shouldLog = true;
        }
        if (shouldLog) {
            XLog.tag(tag).i("Recv broadcast : " + s);
        }
    }

    /**
     * The single entry point for view changes, callable from any thread. The blocking stream
     * activation through bgControl runs off the main thread, and applyViewType always runs on the
     * main thread.
     */
    private void applyViewState(final int dstViewType) {
        // On the main thread the stream call moves to a new thread and the windows change at once,
        // so the two run concurrently.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        bgControl.SetL1BGYUVActive(true, dstViewType);
                        // State 0 only sends the activation with 0 and skips the frame check.
                        if (dstViewType == 0) {
                            return;
                        }
                        // After 500 ms, if no frame arrived in the last 400 ms, the activation is
                        // sent once more. E.g. a last frame 450 ms ago gives diff 450 and a
                        // resend; one 100 ms ago returns without it.
                        Thread.sleep(500);
                        long diff = (System.currentTimeMillis() - lastFrameTime);
                        if (diff < 400) { //no more than 400ms per frame
                            return;
                        }
                        XLog.tag(tag).i("SetL1BGYUVActive timeout : " + diff);
                        bgControl.SetL1BGYUVActive(true, dstViewType);
                    } catch (Exception ex) {
                        XLog.tag(tag).i("SetAllVideoViews in main thread error : " + ex.toString());
                        XLog.tag(tag).i(Log.getStackTraceString(ex));
                    }
                }
            }).start();
            try {
                applyViewType(dstViewType);
            } catch (Exception ex) {
                XLog.tag(tag).i("SetAllVideoViews in main thread error : " + ex.toString());
                XLog.tag(tag).i(Log.getStackTraceString(ex));
            }
        } else {
            // Off the main thread the stream call blocks the caller before the window change is
            // posted to the main-thread handler.
            try {
                bgControl.SetL1BGYUVActive(true, dstViewType);
            } catch (Exception ex) {
                XLog.tag(tag).i("SetAllVideoViews in non-main thread error : " + ex.toString());
                XLog.tag(tag).i(Log.getStackTraceString(ex));
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        applyViewType(dstViewType);
                    } catch (Exception ex) {
                        XLog.tag(tag).i("SetAllVideoViews in non-main thread error : " + ex.toString());
                        XLog.tag(tag).i(Log.getStackTraceString(ex));
                    }
                }
            });
        }
    }

    /**
     * 根据目标显示状态更新各个画面窗口的位置
     *
     * @param dstViewType 目标显示状态
     */
    private void updateViewsPosition(int dstViewType) {
        XLog.tag(tag).i("UpdateVideoViewsPosition dst type : " + dstViewType);
        try {
            // Every branch reads and writes infoWindowParams and the feed params, which onScale
            // and onTranslate also change before calling here.
            synchronized (viewLock) {
                // Height used for every feed window, taken from the info width; e.g. width 720
                // gives (int)(720 / 2.2f) = 327.
                int h = (int) (infoWindowParams.width / 2.2f);
                // x always restarts from the saved position, while y is shifted per branch; only
                // the no-feed branch restores the saved y.
                infoWindowParams.x = infoPosition.x;
                if ((dstViewType & L1BGControl.FORWARD_ALL) > 0 && (dstViewType & L1BGControl.BACK_ALL) > 0) {
                    //正前方和正后方图像都出现了就调整前后影像和情景模式窗的位置
                    if (infoWindowParams.y >= h) {
                        // The forward window sits directly above the info window, clamped to the
                        // top edge.
                        forwardWindowParams.y = infoWindowParams.y - h;
                    } else {
                        forwardWindowParams.y = 0;
                    }
                    forwardWindowParams.x = infoWindowParams.x;
                    forwardWindowParams.height = h;
                    forwardWindowParams.width = infoWindowParams.width;
                    // If forward, a window of height h and info fit below forwardWindowParams.y,
                    // info goes just below forward and bsd just below info; otherwise bsd is
                    // pinned to the bottom and info centred. E.g. screenHeight 1032, forward y 0,
                    // h 327 and info height 240: 0 + 654 + 240 = 894 fits, so info y is 327 and
                    // bsd y 567.
                    if (forwardWindowParams.y + (forwardWindowParams.height + h) + infoWindowParams.height < screenHeight) {
                        infoWindowParams.y = forwardWindowParams.y + forwardWindowParams.height;
                        bsdWindowParams.x = infoWindowParams.x;
                        bsdWindowParams.y = infoWindowParams.y + infoWindowParams.height;
                        bsdWindowParams.width = infoWindowParams.width;
                        bsdWindowParams.height = h;
                    } else {
                        bsdWindowParams.y = screenHeight - h;
                        bsdWindowParams.x = infoWindowParams.x;
                        bsdWindowParams.width = infoWindowParams.width;
                        bsdWindowParams.height = h;
                        infoWindowParams.y = screenHeight / 2 - infoWindowParams.height / 2;
                    }
                    XLog.tag(tag).i("Update forward/bsd/info view");
                    windowManager.updateViewLayout(forwardWindow, forwardWindowParams);
                    if (!bsdInfoHidden) {
                        windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
                    }
                    windowManager.updateViewLayout(bsdWindow, bsdWindowParams);
                } else if ((dstViewType & L1BGControl.FORWARD_ALL) > 0) {
                    // With the front bit the front window sits above the info window, and the
                    // forward window sits at the same height shifted toward the chosen side.
                    if ((dstViewType & L1BGControl.FRONT) > 0) {
                        //显示正前方图像时同时显示一侧画面
                        int leftRightWindowWidthOffset = (int) (infoWindowParams.width / 2.2f);
                        // Info is pushed down to at least h so the front window above it stays on
                        // screen.
                        if (infoWindowParams.y < h) {
                            infoWindowParams.y = h;
                        }
                        // For the left image, info is kept at least the offset from the left edge
                        // and forward starts that offset to its left. E.g. info x 100 with width
                        // 720 (offset 327) moves info x to 327 and forward x to 0.
                        if ((dstViewType & L1BGControl.LEFT_FORWARD) > 0) { //only left
                            if (infoWindowParams.x < leftRightWindowWidthOffset) {
                                infoWindowParams.x = leftRightWindowWidthOffset;
                            }
                            forwardWindowParams.x = infoWindowParams.x - leftRightWindowWidthOffset;
                        } else if ((dstViewType & L1BGControl.RIGHT_FORWARD) > 0) { //only right
                            // For the right image, info is kept the offset away from the right
                            // edge. Forward x is info x + width - offset - (int)(width * 0.09f);
                            // e.g. x 0 and width 720 give 0 + 720 - 327 - 64 = 329.
                            if ((infoWindowParams.x + infoWindowParams.width + leftRightWindowWidthOffset) > screenWidth) {
                                infoWindowParams.x = screenWidth - infoWindowParams.width - leftRightWindowWidthOffset;
                            }
                            forwardWindowParams.x = infoWindowParams.x + infoWindowParams.width - leftRightWindowWidthOffset - (int) (infoWindowParams.width * 0.09f);
                        }
                        // The front window takes the info width and height h and sits directly
                        // above info; forward shares its y.
                        frontWindowParams.x = infoWindowParams.x;
                        frontWindowParams.y = infoWindowParams.y - h;
                        frontWindowParams.width = infoWindowParams.width;
                        frontWindowParams.height = h;
                        forwardWindowParams.y = frontWindowParams.y;
                        forwardWindowParams.width = infoWindowParams.width;
                        forwardWindowParams.height = h;
                        XLog.tag(tag).i("Update forward/front/info view");
                        windowManager.updateViewLayout(frontWindow, frontWindowParams);
                        windowManager.updateViewLayout(forwardWindow, forwardWindowParams);
                        if (!bsdInfoHidden) {
                            windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
                        }
                    } else {
                        // Forward alone sits just above info; when info is within h of the top,
                        // forward goes to y 0 and info moves to just below it.
                        forwardWindowParams.x = infoWindowParams.x;
                        forwardWindowParams.height = h;
                        forwardWindowParams.width = infoWindowParams.width;
                        if (infoWindowParams.y > h) {
                            forwardWindowParams.y = infoWindowParams.y - h;
                        } else {
                            forwardWindowParams.y = 0;
                            infoWindowParams.y = forwardWindowParams.y + forwardWindowParams.height;
                        }
                        XLog.tag(tag).i("Update forward and info view");
                        windowManager.updateViewLayout(forwardWindow, forwardWindowParams);
                        if (!bsdInfoHidden) {
                            windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
                        }
                    }
                } else if ((dstViewType & L1BGControl.BACK_ALL) > 0) {
                    // For rear feeds, info is first pushed up so a window of height h fits below
                    // it before screenHeight.
                    if (infoWindowParams.y + infoWindowParams.height + h > screenHeight) {
                        infoWindowParams.y = screenHeight - h - infoWindowParams.height;
                    }
                    // With the back bit the back window sits below info and the bsd window beside
                    // it, mirroring the front layout.
                    if ((dstViewType & L1BGControl.BACK) > 0) {
                        int leftRightWindowWidthOffset = (int) (infoWindowParams.width / 2.2f);
                        if (infoWindowParams.y + h > screenHeight) {
                            infoWindowParams.y = screenHeight - h;
                        }
                        // Same left-side rule as the front case: info at least offset from the
                        // left edge, bsd offset pixels to its left.
                        if ((dstViewType & L1BGControl.LEFT_BACK) > 0) { //only left
                            if (infoWindowParams.x < leftRightWindowWidthOffset) {
                                infoWindowParams.x = leftRightWindowWidthOffset;
                            }
                            bsdWindowParams.x = infoWindowParams.x - leftRightWindowWidthOffset;
                        } else if ((dstViewType & L1BGControl.RIGHT_BACK) > 0) { //only right
                            // Same right-side rule, but the extra shift uses width * 0.09090909f;
                            // e.g. width 720 gives (int) 65.45 = 65.
                            if ((infoWindowParams.x + infoWindowParams.width + leftRightWindowWidthOffset) > screenWidth) {
                                infoWindowParams.x = screenWidth - infoWindowParams.width - leftRightWindowWidthOffset;
                            }
                            bsdWindowParams.x = infoWindowParams.x + infoWindowParams.width - leftRightWindowWidthOffset - (int) (infoWindowParams.width * 0.09090909f);
                        }
                        // Back window directly below info with the same width; bsd shares its y.
                        backWindowParams.x = infoWindowParams.x;
                        backWindowParams.y = infoWindowParams.y + infoWindowParams.height;
                        backWindowParams.width = infoWindowParams.width;
                        backWindowParams.height = h;
                        bsdWindowParams.y = backWindowParams.y;
                        bsdWindowParams.width = infoWindowParams.width;
                        bsdWindowParams.height = h;
                        XLog.tag(tag).i("Update back/bsd/info view");
                        if (!bsdInfoHidden) {
                            windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
                        }
                        windowManager.updateViewLayout(bsdWindow, bsdWindowParams);
                        windowManager.updateViewLayout(backWindow, backWindowParams);
                    } else {
                        // The bsd window alone sits directly below info with the same x and width.
                        bsdWindowParams.x = infoWindowParams.x;
                        bsdWindowParams.y = infoWindowParams.y + infoWindowParams.height;
                        bsdWindowParams.width = infoWindowParams.width;
                        bsdWindowParams.height = h;
                        XLog.tag(tag).i("Update back and info view");
                        if (!bsdInfoHidden) {
                            windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
                        }
                        windowManager.updateViewLayout(bsdWindow, bsdWindowParams);
                    }
                } else {
                    // With no feed the info window returns to its saved y, undoing any shift made
                    // earlier for the feeds.
                    infoWindowParams.y = infoPosition.y;
                    XLog.tag(tag).i("Update info view");
                    if (!bsdInfoHidden) {
                        windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
                    }
                }
                // Recorded only when every layout call above succeeded; an exception skips this
                // line and currentViewType keeps its old value.
                currentViewType = dstViewType;
            }
        } catch (Exception ex) {
            XLog.tag(tag).i("UpdateVideoViewsPosition error : " + ex.toString());
            XLog.tag(tag).i(Log.getStackTraceString(ex));
        }
    }

    /**
     * Needs createWindows to have run, since every callback touches the image views, the windows
     * or the handler. It registers the frame callback, then starts the connection poll thread, the
     * broadcast reader thread and the YUV receive thread, and registers the BSD result handler.
     */
    private void startReceiving() {
        // One bitmap per feed is allocated once and reused: each frame is converted into the same
        // object, which is then handed to its ImageView again.
        bsdLeftBitmap = Bitmap.createBitmap(352, 352, Bitmap.Config.ARGB_8888);
        bsdRightBitmap = Bitmap.createBitmap(352, 352, Bitmap.Config.ARGB_8888);
        forwardLeftBitmap = Bitmap.createBitmap(352, 352, Bitmap.Config.ARGB_8888);
        forwardRightBitmap = Bitmap.createBitmap(352, 352, Bitmap.Config.ARGB_8888);
        frontBitmap = Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888);
        backBitmap = Bitmap.createBitmap(720, 240, Bitmap.Config.ARGB_8888);
        bgControl.SetReceiveCallback(new L1BGControl.ReceiveCallback() {
            @Override
            public void onDataReceived(byte[] frameHeader, byte[] frameData, int avmDataSize) {
                // Every frame is counted and timestamped before the state check, so
                // applyViewState's timeout test sees frames flowing even while no feed is shown.
                frameCount++;
                lastFrameTime = System.currentTimeMillis();
                if (currentViewType == 0) {
                    return;
                }
                //帧头偏移8处为画面类型
                int viewType = ByteUtils.readInt(frameHeader, 8);
                // Frame types match the state bits: 1 and 2 bsd right and left, 0x10 and 0x20
                // forward right and left, 0x40 front, 4 back. Other values are dropped.
                if (viewType == L1BGControl.RIGHT_BACK) {
                    JNIUtils.Jni_NV12ToBitmap(frameData, bsdRightBitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bsdRightImage.setImageBitmap(bsdRightBitmap);
                        }
                    });
                } else if (viewType == L1BGControl.LEFT_BACK) {
                    JNIUtils.Jni_NV12ToBitmap(frameData, bsdLeftBitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bsdLeftImage.setImageBitmap(bsdLeftBitmap);
                        }
                    });
                } else if (viewType == L1BGControl.RIGHT_FORWARD) {
                    JNIUtils.Jni_NV12ToBitmap(frameData, forwardRightBitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            forwardRightImage.setImageBitmap(forwardRightBitmap);
                        }
                    });
                } else if (viewType == L1BGControl.LEFT_FORWARD) {
                    JNIUtils.Jni_NV12ToBitmap(frameData, forwardLeftBitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            forwardLeftImage.setImageBitmap(forwardLeftBitmap);
                        }
                    });
                } else if (viewType == L1BGControl.FRONT) {
                    // The front feed goes through the NV21 conversion into a 480x300 bitmap; the
                    // other feeds use NV12.
                    JNIUtils.Jni_NV21ToBitmap(frameData, frontBitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            frontImage.setImageBitmap(frontBitmap);
                        }
                    });
                } else if (viewType == L1BGControl.BACK) {
                    JNIUtils.Jni_NV12ToBitmap(frameData, backBitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            backImage.setImageBitmap(backBitmap);
                        }
                    });
                }
            }
        });
        // Connection wait runs off the main thread so the poll's sleeps don't block the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls once a second for up to 120 tries, about two minutes, before giving up
                    // with a failure toast.
                    for (int i = 0; i < 120; i++) {
                        if (bgControl.IsConnected()) {
                            cameraConnected = true;
                            break;
                        }
                        Thread.sleep(1000);
                    }
                    if (cameraConnected) {
                        avmOpenTime = System.currentTimeMillis();
                        // On success the saved tap state is applied on the main thread, then
                        // stored in clickViewState so later taps toggle from it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "打开环视摄像头成功", Toast.LENGTH_SHORT).show();
                                //连接成功后恢复保存的显示状态
                                int savedViewState = preferences.getInt("mClickViewState", 0);
                                applyViewState(savedViewState);
                                clickViewState = savedViewState;
                            }
                        });
                        // BSD detection is switched on in bgControl when either the warning or the
                        // auto pop-up setting is on, otherwise off.
                        if (bsdWarning > 0 || bsdShowCondition > 0) {
                            L1BGControl.getInst().SetBSDFunctionState(1);
                        } else {
                            L1BGControl.getInst().SetBSDFunctionState(0);
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "无法打开环视摄像头，请重启APP", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    XLog.tag(tag).i("Open avm error : " + ex.toString());
                    XLog.tag(tag).i(Log.getStackTraceString(ex));
                }
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Connects to local port 43960 and closes the socket whenever the thread ends. A
                // null socket only shows a toast, and the thread ends with no vehicle broadcasts
                // for the rest of the run.
                try (Socket socket = SocketUtils.connectLocal(L1EchoControl.BROADCAST_SERVER_PORT)) {
                    if (socket == null) {
                        XLog.tag(tag).i("Connect to broadcast port failed!");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "无法获取车辆信息，请先授权ADB权限", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    // Reads frames until readFrame returns null. Each one is decoded with the
                    // platform default charset and handled in order on this thread, so a slow
                    // handler delays later messages.
                    while (true) {
                        byte[] broadcastMsg = SocketUtils.readFrame(socket);
                        if (broadcastMsg == null) {
                            XLog.tag(tag).i("Read broadcast failed!");
                            break;
                        }
                        onBroadcast(new String(broadcastMsg));
                    }
                } catch (Exception ex) {
                    XLog.tag(tag).i("connect to broadcast server error : " + ex.toString());
                    XLog.tag(tag).i(ex.toString());
                }
            }
        }).start();
        // Started only after the frame callback has been registered.
        bgControl.StartReceiveYUVThread();
        L1SocketReceiver.Inst().RegisterHandler(new L1SocketReceiver.MessageHandler() {
            @Override
            public int handleMessage(Socket clientSocket, byte[] data, int magic, byte[] body, int size) {
                // Only BSDResult messages are used, with a body of "left,right"; e.g. "1,0" calls
                // onBsdResult(1, 0). A body with other than two fields is ignored, and a
                // non-integer field makes parseInt throw.
                if (magic != L1SocketReceiver.MessageType.BSDResult.ordinal()) {
                    return 0;
                }
                String s = new String(body);
                String[] ss = s.split(",");
                if (ss.length != 2) {
                    return 0;
                }
                int left = Integer.parseInt(ss[0]);
                int right = Integer.parseInt(ss[1]);
                onBsdResult(left, right);
                return 0;
            }
        });
    }

    /**
     * Builds all five overlay windows and their params, attaches only the info window, and wires
     * the tap, zoom and drag handlers. It reads preferences and uses windowManager and handler, so
     * onStartCommand sets those first.
     */
    private void createWindows() {
        Point realSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realSize);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        final int DENSITY = 160;
        final int DENSITY_DPI = (int) (DENSITY * dm.density);
        screenWidth = dm.widthPixels;
        // 48 pixels are kept off the metric height, and every vertical clamp in
        // updateViewsPosition uses the reduced value.
        screenHeight = dm.heightPixels - 48;
        XLog.tag(tag).i(String.format("Screen w,h : %d,%d,density : %d", screenWidth, screenHeight, DENSITY_DPI));
        // The maximum info size starts as a fraction of each screen side; then the longer side
        // relative to 1080x360 is cut back so the size keeps that 3:1 ratio.
        int xInitLen = (int) (screenWidth / 1.4545455f);
        int yInitLen = (int) (screenHeight * 360f / 850);
        float relativeX = xInitLen / 1080f;
        float relativeY = yInitLen / 360f;
        float fInitScale = Math.min(relativeX, relativeY);
        // E.g. relativeX 1.2 and relativeY 1.0 give fInitScale 1.0, and xInitLen becomes
        // (int)(1080 * 1.0) = 1080.
        if (relativeX > relativeY) {
            xInitLen = (int) (1080f * relativeY);
        } else {
            yInitLen = (int) (360f * relativeX);
        }
        XLog.tag(tag).i(String.format("Limit w,h : %d,%d,fInitScale : %.3f", xInitLen, yInitLen, fInitScale));
        final int SMALL_W = 540;
        final int SMALL_H = 180;
        // Size range used by onScale: the minimum is 540x180 and the maximum the limited size
        // above, both about 3:1.
        infoWidthRange[0] = SMALL_W;
        infoHeightRange[0] = SMALL_H;
        infoWidthRange[1] = xInitLen;
        infoHeightRange[1] = yInitLen;
        LayoutInflater inflater = LayoutInflater.from(getApplication());
        bsdWindow = (LinearLayout) inflater.inflate(R.layout.float_bsd_window, null);
        bsdLeftImage = bsdWindow.findViewById(R.id.img_BSD_Left);
        bsdRightImage = bsdWindow.findViewById(R.id.img_BSD_Right);
        bsdSplitImage = bsdWindow.findViewById(R.id.img_BSD_Split);
        bsdLeftImage.setClickable(true);
        bsdRightImage.setClickable(true);
        // Taps on a feed image toggle that image's bit and apply the result. While the info window
        // is hidden, a tap instead saves ShowBSDInfo 1 and shows the info window again. Unlike
        // taps on the info window, these toggles skip the count checks and aren't saved to
        // mClickViewState.
        bsdLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bsdInfoHidden) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("ShowBSDInfo", 1);
                    editor.apply();
                    showBsdInfo();
                    return;
                }
                //点击了bsd窗口内左侧画面
                clickViewState ^= L1BGControl.LEFT_BACK; //异或用于切换该状态 01异或10=11 11异或10=01
                applyViewState(clickViewState);
            }
        });
        bsdRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bsdInfoHidden) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("ShowBSDInfo", 1);
                    editor.apply();
                    showBsdInfo();
                    return;
                }
                //点击了bsd窗口内右侧画面
                clickViewState ^= L1BGControl.RIGHT_BACK; //异或用于切换该状态 10异或01=11 11异或01=10
                applyViewState(clickViewState);
            }
        });
        forwardWindow = (LinearLayout) inflater.inflate(R.layout.float_forward_window, null);
        forwardLeftImage = forwardWindow.findViewById(R.id.img_Forward_Left);
        forwardRightImage = forwardWindow.findViewById(R.id.img_Forward_Right);
        forwardSplitImage = forwardWindow.findViewById(R.id.img_Forward_Split);
        forwardLeftImage.setClickable(true);
        forwardRightImage.setClickable(true);
        forwardLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bsdInfoHidden) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("ShowBSDInfo", 1);
                    editor.apply();
                    showBsdInfo();
                    return;
                }
                //点击了正前方窗口内左侧画面
                clickViewState ^= L1BGControl.LEFT_FORWARD;
                applyViewState(clickViewState);
            }
        });
        forwardRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bsdInfoHidden) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("ShowBSDInfo", 1);
                    editor.apply();
                    showBsdInfo();
                    return;
                }
                //点击了正前方窗口内右侧画面
                clickViewState ^= L1BGControl.RIGHT_FORWARD;
                applyViewState(clickViewState);
            }
        });
        // The info window layout; its ZoomView reports drags, pinches, taps and long presses
        // through the listeners set below.
        bsdInfoLayout = (RelativeLayout) inflater.inflate(R.layout.float_bsd_info, null);
        infoZoomView = bsdInfoLayout.findViewById(R.id.main);
        frontWindow = (LinearLayout) inflater.inflate(R.layout.float_front_window, null);
        frontImage = frontWindow.findViewById(R.id.img_Front);
        frontImage.setClickable(true);
        frontImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bsdInfoHidden) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("ShowBSDInfo", 1);
                    editor.apply();
                    showBsdInfo();
                    return;
                }
                //点击了正前方画面，打开时关闭后路画面
                clickViewState ^= L1BGControl.FRONT;
                // Opening the front view clears the rear bits 0x7; e.g. state 0x6 plus a front tap
                // gives 0x46, then 0x40.
                if ((clickViewState & L1BGControl.FRONT) > 0) {
                    clickViewState &= ~L1BGControl.BACK_ALL;
                }
                applyViewState(clickViewState);
            }
        });
        backWindow = (LinearLayout) inflater.inflate(R.layout.float_back_window, null);
        backImage = backWindow.findViewById(R.id.img_back);
        backImage.setClickable(true);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bsdInfoHidden) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("ShowBSDInfo", 1);
                    editor.apply();
                    showBsdInfo();
                    return;
                }
                //点击了正后方画面，打开时关闭前路画面
                clickViewState ^= L1BGControl.BACK;
                // Opening the back view clears the forward bits 0x70; e.g. state 0x20 plus a back
                // tap gives 0x24, then 0x4.
                if ((clickViewState & L1BGControl.BACK) > 0) {
                    clickViewState &= ~L1BGControl.FORWARD_ALL;
                }
                applyViewState(clickViewState);
            }
        });
        leftSideImage = new ImageView(this);
        leftSideImage.setImageResource(R.drawable.l_r);
        leftSideImage.setClickable(false);
        leftSideImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        rightSideImage = new ImageView(this);
        rightSideImage.setImageResource(R.drawable.r_r);
        leftSideImage.setClickable(false);
        rightSideImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        leftWarnImage = new ImageView(this);
        leftWarnImage.setImageResource(R.drawable.lw_y_l);
        leftWarnImage.setClickable(false);
        leftWarnImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        rightWarnImage = new ImageView(this);
        rightWarnImage.setImageResource(R.drawable.lw_y_r);
        rightWarnImage.setClickable(false);
        rightWarnImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        setSideWarning(true, true);
        setSideWarning(false, true);
        infoZoomView.addView(leftWarnImage);
        infoZoomView.addView(rightWarnImage);
        // TYPE_SYSTEM_ALERT is used before Android O and TYPE_APPLICATION_OVERLAY from O on, the
        // overlay type the platform accepts there.
        int layoutFlag = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        infoWindowParams.format = PixelFormat.RGBA_8888;
        infoWindowParams.alpha = fBSDInfoAlpha;
        // Not focusable and not touch modal, so touches outside these windows reach whatever lies
        // beneath them.
        infoWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        infoWindowParams.type = layoutFlag;
        infoWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Position and size come from preferences, defaulting to (0,0) and 720x240, which is 4/3
        // of the minimum size.
        infoWindowParams.x = preferences.getInt("BSDInfoX", 0);
        infoWindowParams.y = preferences.getInt("BSDInfoY", 0);
        infoPosition.x = infoWindowParams.x;
        infoPosition.y = infoWindowParams.y;
        infoWindowParams.width = preferences.getInt("BSDInfoW", SMALL_W * 4 / 3);
        infoWindowParams.height = preferences.getInt("BSDInfoH", SMALL_H * 4 / 3);
        XLog.tag(tag).i(String.format("First info window w,h : %d,%d", infoWindowParams.width, infoWindowParams.height));
        infoPosition.x = infoWindowParams.x;
        infoPosition.y = infoWindowParams.y;
        infoZoomView.setTranslation(infoWindowParams.x, infoWindowParams.y);
        forwardWindowParams.format = PixelFormat.RGBA_8888;
        // Feed windows start with alpha 0, meaning detached, which applyViewType relies on for its
        // first add.
        forwardWindowParams.alpha = 0f;
        forwardWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        forwardWindowParams.type = layoutFlag;
        forwardWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
        forwardWindowParams.x = 0;
        forwardWindowParams.y = 0;
        forwardWindowParams.width = infoWindowParams.width;
        // The first feed height is 477 scaled by fInitScale; updateViewsPosition replaces it with
        // the width-based height once a feed is laid out.
        forwardWindowParams.height = (int) (477 * fInitScale);
        frontWindowParams.format = PixelFormat.RGBA_8888;
        frontWindowParams.alpha = 0f;
        frontWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        frontWindowParams.type = layoutFlag;
        frontWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
        frontWindowParams.x = 0;
        frontWindowParams.y = 0;
        frontWindowParams.width = infoWindowParams.width;
        frontWindowParams.height = forwardWindowParams.height;
        backWindowParams.format = PixelFormat.RGBA_8888;
        backWindowParams.alpha = 0f;
        backWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        backWindowParams.type = layoutFlag;
        backWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
        backWindowParams.x = 0;
        backWindowParams.y = 0;
        backWindowParams.width = infoWindowParams.width;
        backWindowParams.height = forwardWindowParams.height;
        bsdWindowParams.format = PixelFormat.RGBA_8888;
        bsdWindowParams.alpha = 0f;
        bsdWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        bsdWindowParams.type = layoutFlag;
        bsdWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
        bsdWindowParams.x = 0;
        bsdWindowParams.y = infoWindowParams.y + infoWindowParams.height;
        bsdWindowParams.width = infoWindowParams.width;
        bsdWindowParams.height = forwardWindowParams.height;
        // The info window is the only window attached at start; its alpha is the dimmed value, so
        // the others join through applyViewType.
        windowManager.addView(bsdInfoLayout, infoWindowParams);
        infoZoomView.translationListener = new ZoomView.TranslationListener() {
            @Override
            public void onScale(float scale) {
                // Scales the original size and clamps on width only: too wide snaps to the maximum
                // pair, too narrow to 540x180. E.g. original 720x240 at scale 0.5 gives width 360,
                // so 540x180. The feed windows are then laid out again and the size saved.
                int newWidth = (int) (infoZoomView.getOriginalWidth() * scale);
                int newHeight = (int) (infoZoomView.getOriginalHeight() * scale);
                if (newWidth > infoWidthRange[1]) {
                    newWidth = infoWidthRange[1];
                    newHeight = infoHeightRange[1];
                } else if (newWidth < infoWidthRange[0]) {
                    newWidth = infoWidthRange[0];
                    newHeight = infoHeightRange[0];
                }
                infoWindowParams.width = newWidth;
                infoWindowParams.height = newHeight;
                infoScale = scale;
                XLog.tag(tag).i(String.format("Scale : %f,org w,h : %d,%d,cur size : %d,%d", scale, infoZoomView.getOriginalWidth(), infoZoomView.getOriginalHeight(), infoWindowParams.width, infoWindowParams.height));
                windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
                updateViewsPosition(currentViewType);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("BSDInfoW", infoWindowParams.width);
                editor.putInt("BSDInfoH", infoWindowParams.height);
                editor.apply();
            }

            @Override
            public void onTranslate(float x, float y) {
                // Only negative coordinates are clamped; the result also becomes infoPosition,
                // which updateViewsPosition starts from, and is saved as BSDInfoX and BSDInfoY.
                infoWindowParams.x = (int) (x);
                infoWindowParams.y = (int) (y);
                if (infoWindowParams.x < 0) {
                    infoWindowParams.x = 0;
                }
                if (infoWindowParams.y < 0) {
                    infoWindowParams.y = 0;
                }
                infoPosition.x = infoWindowParams.x;
                infoPosition.y = infoWindowParams.y;
                windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
                updateViewsPosition(currentViewType);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("BSDInfoX", infoWindowParams.x);
                editor.putInt("BSDInfoY", infoWindowParams.y);
                editor.apply();
            }
        };
        infoZoomView.gestureListener = new ZoomView.GestureListener() {
            @Override
            public void onClick(float x, float y) {
                // Taps before the camera connects only show a toast. After that the tap's
                // fractions of the window decide what to toggle: the top 35% is forward, the
                // bottom 35% back, and the middle band clears every view. Within a band, the left
                // 30%, the middle up to 70% and the rest pick left, centre or right.
                if (cameraConnected == false) {
                    Toast.makeText(context, "正在打开环视摄像头，请稍侯", Toast.LENGTH_SHORT).show();
                    return;
                }
                int[] viewPosition = new int[2];
                bsdInfoLayout.getLocationOnScreen(viewPosition);
                // E.g. a tap 100 px right of and 50 px below the window's screen origin at 720x240
                // gives 0.139 and 0.208: forward band, left, toggling 0x20.
                float relativeX = (x - viewPosition[0]) / infoWindowParams.width;
                float relativeY = (y - viewPosition[1]) / infoWindowParams.height;
                //点击结果不合法时恢复为当前显示状态
                int prevViewType = currentViewType;
                // Each branch toggles one bit with XOR, so a second tap on the same region turns
                // that view off again.
                if (relativeY < 0.35f) { //click forward
                    XLog.tag(tag).i("Hit forward");
                    if (relativeX < 0.3f) { //left
                        clickViewState ^= L1BGControl.LEFT_FORWARD;
                    } else if (relativeX > 0.3f && relativeX < 0.7f) { //middle
                        clickViewState ^= L1BGControl.FRONT;
                        // Opening the front view with more than one other bit set is refused and
                        // the state reverts.
                        if (Integer.bitCount(clickViewState) > 2) {
                            Toast.makeText(context, "为了保证流畅度，查看正前方时只能打开两路图像", Toast.LENGTH_SHORT).show();
                            clickViewState = prevViewType;
                        }
                    } else { //right
                        clickViewState ^= L1BGControl.RIGHT_FORWARD;
                    }
                } else if (relativeY > 0.65f) { //click back
                    XLog.tag(tag).i("Hit back");
                    if (relativeX < 0.3f) { //left
                        clickViewState ^= L1BGControl.LEFT_BACK;
                    } else if (relativeX > 0.3f && relativeX < 0.7f) { //middle
                        clickViewState ^= L1BGControl.BACK;
                        if (Integer.bitCount(clickViewState) > 2) {
                            Toast.makeText(context, "为了保证流畅度，查看正后方时只能打开两路图像", Toast.LENGTH_SHORT).show();
                            clickViewState = prevViewType;
                        }
                        // When auto pop-up is on, a reminder that a back view suppresses side
                        // pop-ups is shown at most once a minute.
                        if (bsdShowCondition > 0 && (clickViewState & L1BGControl.BACK) > 0
                                && System.currentTimeMillis() - lastToastTime > 60000) {
                            Toast.makeText(context, "显示正后方时，侧面有车将不会自动弹出侧面画面", Toast.LENGTH_SHORT).show();
                            lastToastTime = System.currentTimeMillis();
                        }
                    } else { //right
                        clickViewState ^= L1BGControl.RIGHT_BACK;
                    }
                } else { //click bsd
                    XLog.tag(tag).i("Hit cancel");
                    clickViewState = 0;
                }
                // Forward and rear groups can't be combined; the state reverts and nothing is
                // applied or saved.
                if ((clickViewState & L1BGControl.BACK_ALL) > 0 && (clickViewState & L1BGControl.FORWARD_ALL) > 0) {
                    clickViewState = prevViewType;
                    Toast.makeText(context, "不能同时打开前路和后路", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Caps the bit count: three without any BSD setting, two with either one. E.g.
                // 0x50 plus a left tap gives 0x70, three bits, accepted only when both BSD
                // settings are 0.
                int setCount = Integer.bitCount(clickViewState);
                int bsdEnabled = bsdWarning | bsdShowCondition;
                if (bsdEnabled == 0 && setCount > 3) {
                    Toast.makeText(context, "最多只能同时查看三路图像", Toast.LENGTH_SHORT).show();
                    clickViewState = prevViewType;
                } else if (bsdEnabled > 0 && setCount > 2) {
                    Toast.makeText(context, "打开盲区检测时，只能同时查看两路图像", Toast.LENGTH_SHORT).show();
                    clickViewState = prevViewType;
                } else {
                    // Only accepted states are applied and saved as mClickViewState, which
                    // startReceiving restores after the next connection.
                    applyViewState(clickViewState);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("mClickViewState", clickViewState);
                    editor.apply();
                }
            }

            @Override
            public void onLongPress(float x, float y) {
                XLog.tag(tag).i(String.format("Long time click at : %f,%f", x, y));
                // A long press hides the info window only while it is attached, and saves
                // ShowBSDInfo 0 so reverse stops and later starts keep it hidden.
                if (infoWindowParams.alpha > 0f) {
                    XLog.tag(tag).i("Removing BSD info...");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("ShowBSDInfo", 0);
                    editor.apply();
                    hideBsdInfo();
                    return;
                }
            }
        };
        // With ShowBSDInfo 0 the window still shows at start; a toast follows after 5 s and the
        // window is hidden 10 s after creation.
        boolean hideInfo = preferences.getInt("ShowBSDInfo", 1) == 0;
        if (hideInfo) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoggedToast("5秒后自动隐藏悬浮窗");
                }
            }, 5000);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    XLog.tag(tag).i("Auto hide BSD info");
                    hideBsdInfo();
                }
            }, 10000);
        }
    }

    /**
     * Reads the feature switches, each an int where 0 means off, with their defaults. It runs
     * before createWindows and startReceiving, which read them.
     */
    public void loadSettings() {
        fcpEnabled = preferences.getInt("FCP", 1);
        bsdShowCondition = preferences.getInt("BSD_ShowCondition", 0);
        bsdWarning = preferences.getInt("BSDWarnning", 0);
        turningAssistLevel = preferences.getInt("TurningAssist", 1);
        laneChangeAssistLevel = preferences.getInt("LaneChangeAssist", 1);
        swSync = preferences.getInt("SWSync", 0);
        deepBrakeEnabled = preferences.getInt("Deepbrake", 1);
    }

    /**
     * 当左右分别有车或者都没车时显示四种不同状态的盲点灯
     *
     * @param leftWarn  左侧是否有车
     * @param rightWarn 右侧是否有车
     */

    public void onBsdResult(final int leftWarn, final int rightWarn) {
        // Nothing happens before the camera connects, in reverse, or with warnings off, so
        // automatic pop-ups also need bsdWarning on.
        if (cameraConnected == false || inReverse || bsdWarning == 0) {
            return;
        }
        // Posted to the main thread because it changes views and windows; it arrives from the
        // socket receiver's handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int newViewState;
                if (bsdWarning > 0) {
                    if (leftWarn > 0) {
                        setSideWarning(true, true);
                    } else {
                        setSideWarning(true, false);
                    }
                    if (rightWarn > 0) {
                        setSideWarning(false, true);
                    } else {
                        setSideWarning(false, false);
                    }
                    // sideWarnFlags keeps only detected sides (2 left, 1 right), pop-up or not; it
                    // is later read by the turn-signal sound check and SWA_OFF.
                    sideWarnFlags = (leftWarn > 0 ? 2 : 0) | (rightWarn > 0 ? 1 : 0);
                    // With no pop-up setting, no user view and no turn signal, the info window
                    // itself goes to full opacity while either side reports a car, and back to
                    // dimmed otherwise; a hidden info window stays detached.
                    if (bsdShowCondition == 0 && clickViewState == 0 && turnSignal == 0 && !bsdInfoHidden) {
                        infoWindowParams.alpha = leftWarn > 0 || rightWarn > 0 ? 1f : fBSDInfoAlpha;
                        windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
                    }
                }
                if (bsdShowCondition == 0) {
                    return;
                }
                // No automatic pop-up while steering or signalling, during deep braking, or when
                // the user opened a forward or back view.
                if (swaState > 0 || turnSignal > 0) {
                    return;
                }
                if (deepBraking) {
                    return;
                }
                //手动打开前路或正后方画面时不自动弹出侧面画面
                if ((clickViewState & L1BGControl.FORWARD_ALL) > 0) {
                    return;
                }
                if ((clickViewState & L1BGControl.BACK) > 0) {
                    return;
                }
                if (bsdShowCondition > 0) {
                    newViewState = 0;
                    if (leftWarn > 0) {
                        newViewState |= 2;
                    }
                    if (rightWarn > 0) {
                        newViewState |= 1;
                    }
                    // The detected sides (2 left, 1 right) as above; with warnings off they are
                    // only set here.
                    sideWarnFlags = newViewState;
                    if (swaState == 1) {
                        newViewState |= 2;
                    } else if (swaState == 2) {
                        newViewState |= 1;
                    }
                    // Detections are added to the user's view rather than replacing it; e.g.
                    // clickViewState 1 and a car on the left give 3.
                    newViewState |= clickViewState;
                    applyViewState(newViewState);
                }
                // Reapplies the info params after the checks above, unless it is hidden.
                if (!bsdInfoHidden) {
                    windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
                }
            }
        });
    }

    /**
     * Shows a short toast from any thread, posting it to the main thread when called elsewhere.
     */
    public void showToast(final String str) {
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

    void initSound() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // Up to two streams, so the left and right warnings can sound together; both samples load
        // with priority 1 and are played by LT_ON and RT_ON.
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
        leftSoundId = soundPool.load(this, R.raw.left_bsd, 1);
        rightSoundId = soundPool.load(this, R.raw.right_bsd, 1);
        AudioHolder.initialize(context);
    }

    void showLoggedToast(final String str) {
        XLog.tag(tag).i("Toast str : " + str);
        // Same as showToast but logs the text first; createWindows uses it for the auto-hide
        // notice.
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

    void hideBsdInfo() {
        // Detaches the info window once; the flag check under bsdLock turns repeated calls into
        // no-ops, and alpha 0 marks it detached for applyViewType and onLongPress.
        synchronized (bsdLock) {
            try {
                if (bsdInfoHidden) {
                    return;
                }
                infoWindowParams.alpha = 0f;
                bsdInfoHidden = true;
                windowManager.removeView(bsdInfoLayout);
            } catch (Exception ex) {
                XLog.tag(tag).i("HideBSDInfo erro : " + ex.toString());
                XLog.tag(tag).i(Log.getStackTraceString(ex));
            }
        }
    }

    void showBsdInfo() {
        // Reattaches the info window only when it was hidden, at full opacity if a feed is shown
        // and dimmed otherwise.
        synchronized (bsdLock) {
            try {
                if (!bsdInfoHidden) {
                    return;
                }
                bsdInfoHidden = false;
                if (currentViewType > 0) {
                    infoWindowParams.alpha = 1f;
                } else {
                    infoWindowParams.alpha = fBSDInfoAlpha;
                }
                // If addView throws IllegalStateException, which it does for a view that is
                // already attached, the layout is updated instead.
                windowManager.addView(bsdInfoLayout, infoWindowParams);
            } catch (IllegalStateException ise) {
                windowManager.updateViewLayout(bsdInfoLayout, infoWindowParams);
            } catch (Exception ex) {
                XLog.tag(tag).i("HideBSDInfo erroe : " + ex.toString());
                XLog.tag(tag).i(Log.getStackTraceString(ex));
            }
        }
    }

    public void onReverseStart() {
        // Only the first reverse signal acts: all streams are deactivated on a worker thread, and
        // clearing every window and hiding the info window is posted to the main thread.
        // clickViewState is kept so onReverseStop can restore it, and ShowBSDInfo is not written.
        if (inReverse == false) {
            XLog.tag(tag).i("Auto hide all views,current view : " + currentViewType);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bgControl.SetL1BGYUVActive(false, 0);
                }
            }).start();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        applyViewState(0);
                        hideBsdInfo();
                    } catch (Exception ex) {
                        XLog.tag(tag).i("OnAVCStart error : " + ex.toString());
                        XLog.tag(tag).i(Log.getStackTraceString(ex));
                    }
                }
            });
        }
        // Set after posting, so further calls while already in reverse only keep the flag set.
        inReverse = true;
    }

    public void onReverseStop() {
        // Only acts when leaving reverse. The restore is skipped when the user hid the info window
        // (ShowBSDInfo 0); otherwise the last tap state is applied and the info window shown.
        if (inReverse) {
            XLog.tag(tag).i("Auto show BSDInfo to " + clickViewState);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean showInfo = preferences.getInt("ShowBSDInfo", 1) == 1;
                        if (!showInfo) {
                            return;
                        }
                        applyViewState(clickViewState);
                        showBsdInfo();
                    } catch (Exception ex) {
                        XLog.tag(tag).i("OnAVCStop error : " + ex.toString());
                        XLog.tag(tag).i(Log.getStackTraceString(ex));
                    }
                }
            });
        }
        inReverse = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only in its started form, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start, such as a second tap on the start button, keeps the windows, sounds
        // and streams of the first one.
        if (windowManager != null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // handler is bound to the main looper; every window change posted from the receive threads
        // and the broadcast thread runs on it.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        handler = new Handler(getMainLooper());
        context = this;
        // Publishes this instance through L1Receiver's static field.
        L1Receiver.adasService = this;
        preferences = getSharedPreferences("L1Setting", Context.MODE_PRIVATE);
        // The order matters: settings are read by createWindows and startReceiving, and the
        // windows and sounds must exist before callbacks arrive. A failure in any step is logged
        // and the remaining steps are skipped.
        try {
            loadSettings();
            createWindows();
            initSound();
            startReceiving();
        } catch (Exception ex) {
            XLog.tag(tag).i("onStartCommand error : " + ex.toString());
            XLog.tag(tag).i(Log.getStackTraceString(ex));
        }
        // Returns the base class's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
