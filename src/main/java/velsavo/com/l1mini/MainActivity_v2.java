/*
 * Main settings activity that connects the toolbar, launch footer, settings and help panels to
 * shared preferences. It drives camera-process startup, login, update checks, log upload and the
 * Dashboard launch. Most behaviour runs in native methods. The Java parts hold state read and
 * written by the numbered helper runnables: session, score, UUID, and the upload and enumeration
 * flags. They also hold two listeners that rewrite L1.json and restart l1bg. Background threads
 * and the main-looper uiHandler share this state, and several of the shared flags are volatile or
 * atomic. DashboardStartState lets only one Dashboard start hold a token at a time, and each step
 * of that start checks the token.
 */
package velsavo.com.l1mini;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.nmmedit.protect.NativeUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import velsavo.com.l1mini.dialog.FirstRunRapidDialog;
import velsavo.com.l1mini.ui.Catalog;
import velsavo.com.l1mini.ui.ControlEvents;
import velsavo.com.l1mini.ui.HelpPanelFragment;
import velsavo.com.l1mini.ui.LaunchFooterView;
import velsavo.com.l1mini.ui.Repository;
import velsavo.com.l1mini.ui.SettingsPanelFragment;
import velsavo.com.l1mini.ui.ToolbarHeaderView;

/**
 * The activity implements the listener interfaces of the footer, settings panel, toolbar and
 * Dashboard bridge, so those parts call back directly into this activity.
 */
public class MainActivity_v2 extends AppCompatActivity implements
        LaunchFooterView.Listener,
        ControlEvents,
        SettingsPanelFragment.Listener,
        ToolbarHeaderView.Listener,
        DashboardBridge.Listener,
        velsavo.com.l1mini.view.ViewProvider,
        LifecycleHook {
    public static boolean bIsRunning;
    /**
     * Set true by the startup-finish runnable; the refresh loop below changes the footer state
     * only once this is true.
     */
    volatile static boolean gbHasStarted = false;
    volatile static boolean gbIsInit = false;
    private static final String[] REQUIRED_PERMISSIONS;

    static {
        NativeUtil.classesInit0(3);
        // Runtime permissions the app lists: external storage read and write, fine location, Wi-Fi
        // state, camera and boot-completed.
        REQUIRED_PERMISSIONS = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_WIFI_STATE", "android.permission.CAMERA",
                "android.permission.RECEIVE_BOOT_COMPLETED"};
    }

    public static native boolean isStartupInitialized();
    /**
     * Handler bound to the main looper. Background workers post all view changes through it,
     * because views may only be touched on that thread.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Poll that reposts itself every 2 seconds. It stops rescheduling once the activity is not
     * resumed, the vehicle is stopped or the activity is finishing, so something must post it
     * again to restart it.
     */
    private final Runnable refreshRuntimeButton = new Runnable() {
        @Override
        public void run() {
            // Returning here without a repost ends the loop; nothing inside the runnable starts it
            // again.
            if (!activityResumed || vehicleStopped || isFinishing()) {
                return;
            }
            requestUpdateAutoStartIfReady();
            if (gbHasStarted && launchFooterView != null) {
                // Ready takes priority. Otherwise the waiting state is shown only when neither
                // boot initialisation nor the startup job is running, so a startup in progress
                // keeps whatever the footer currently shows.
                if (DeviceState.isReady(MainActivity_v2.this)) {
                    launchFooterView.showReady();
                } else if (!L1BootService.IsInitializing() && !bydStartupRunning) {
                    // While the BYD startup is running its state is left in place.
                    launchFooterView.showWaiting();
                }
            }
            // The repost comes last, so one iteration finishes before the next is scheduled.
            uiHandler.postDelayed(this, 2000);
        }
    };
    /**
     * Gates the refresh loop above; while false, the loop stops at its next run.
     */
    private boolean activityResumed = false;
    private boolean firstRunGuideShown = false;
    private int firstRunImageRetries = 0;
    /**
     * Retry hook that reruns the first-run guide check when posted again.
     */
    private final Runnable firstRunGuideRetry = new Runnable() {
        @Override
        public void run() {
            showFirstRunGuideIfNeeded();
        }
    };
    private boolean initialized = false;

    private native void bootStartUp();

    private native boolean startAppProcesses(boolean userClick);
    private native void cancelDashboardStart();
    final native void awaitDashboardComponent(DashboardStartState.DashboardStartToken token);
    final native void finishDashboardStart(DashboardStartState.DashboardStartToken token, boolean success, String error);
    final native boolean isDashboardStartCurrent(DashboardStartState.DashboardStartToken token);
    final native boolean dashboardComponentStarted();

    native boolean isPreparingAfterOff();

    final native void waitForBootReady();
    native boolean isVehicleStartupRunning();
    native void onVehiclePowerOff();
    private native void waitForAdbRecovery();
    private native boolean waitForCameraPower();
    private native boolean waitForCameraBackendReady(boolean apaCameraAvailable);
    native void tryAutoStartFromFlag();
    native void onAdbConnectionRecovered();
    private native void kickA11yRebindIfDisconnected();

    private native boolean refreshEchoApkPath();
    private native boolean installEcho();
    private native void refreshNoticeAsync();
    final native void processNotice(String notice);
    private native void clearNoticePlaceholder();
    private native void sendSettingToEcho();
    private native void loadCameraMode();

    private boolean updateAutoStartChecked = false;
    private native void requestUpdateAutoStartIfReady();

    volatile private boolean cameraStartupPhase = false;

    final native void requestFirstRunGuide();
    private native void showFirstRunGuideIfNeeded();

    private FirstRunChannelDialog firstRunChannelDialog;
    FirstRunRapidDialog firstRunRapidDialog;

    private native boolean shouldOpenSetupWizard();
    private native void showBootGuideDialog();
    private native void showUninstallConfirmDialog();
    final native void doUninstallAll();
    private native void showChangelogDialog();

    private String mEchoAPKPath = "";
    private String mStrDilinkVer = "";
    private native void checkAndRequestPermissions();
    private native void proceedAfterPermissions();
    private native void ensureOverlayPermission();
    private native boolean hasAllPermissions();
    private native boolean firstTimeInit(SharedPreferences.Editor editor);
    final native void runLoginWorkflow();
    private native void login();
    private native boolean loginByCache();
    final native void openPurchaseDialog(String uuid);

    String mStrAutotype = "";
    volatile boolean mbIsLogin = false;
    private final AtomicBoolean mbLoginRunning = new AtomicBoolean(false);
    String mStrSessionID = "";              //登入后保存会话，否则为""
    int mnScore = -1;                      //登入后得到的积分
    /**
     * Vehicle UUID; the helpers that read it treat values shorter than 5 characters as
     * unavailable.
     */
    String mUUID = "";

    private Bundle pendingSavedInstanceState;
    private native void restoreSessionStateAfterRecreate();

    /**
     * Single-holder token store for Dashboard starts; the launch task checks its token against
     * this before each step.
     */
    final DashboardStartState dashboardStartState = new DashboardStartState();
    /**
     * Read by the Dashboard launch thread and by the main-thread refresh loop, so it is volatile
     * for visibility across threads.
     */
    volatile boolean vehicleStopped = false;
    /**
     * Cleared in finally by the startup runnable. While it is true, the refresh loop does not
     * switch the footer to waiting.
     */
    volatile boolean bydStartupRunning = false;
    private String cameraStartupCycle = "";
    private Thread dashboardLaunchThread;
    private Thread vehicleStartupThread;
    private volatile boolean waitingForAdbRecovery;
    private boolean manualLauncherVisit;
    private boolean openedDuringPowerOff;

    Button mBtn_checkVersion = null;
    TextView mTxt_ChangeLog = null;
    private View settingsPanelContainer;

    private boolean mbhasBootAutoHide = false;
    /**
     * Cleared by both log-upload callbacks and by the upload error path.
     */
    volatile boolean mbIsUploading = false;

    SharedPreferences settingInfo;

    private ToolbarHeaderView toolbarHeaderView;

    Repository repository;
    private Catalog catalog;

    LaunchFooterView launchFooterView;

    SettingsPanelFragment settingsPanelFragment;
    private HelpPanelFragment helpPanelFragment;

    private native void setupFragments(Bundle savedInstanceState);

    private native void setupToolbar();

    private native void setupLaunchFooter();

    /**
     * Cleared in finally by the enumeration job, so a new enumeration can start after any outcome.
     */
    volatile boolean mbApaEnumRunning = false;
    private ApaCameraDialog mApaDialog = null;
    /**
     * APA camera dialog listener. Both paths do their file and process work on a new thread,
     * keeping it off the UI thread.
     */
    private final ApaCameraDialog.Listener mApaCameraListener = new ApaCameraDialog.Listener() {
        @Override
        public void onDeclined() {
            // Declining only restarts l1bg; L1.json is left unchanged.
            showToast("未匹配到环视摄像头，请上传日志联系支持");
            new Thread(new Runnable() {
                @Override
                public void run() { restartL1bg("ApaDeclined"); }
            }).start();
        }

        @Override
        public void onCameraSelected(final int cameraId, final int width, final int height) {
            showToast("正在保存 APA 摄像头设置并重启环视...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Loads L1.json, sets the chosen camera id and source size with the source
                        // marked manual, and writes the file back.
                        JsonConfig config = new JsonConfig(AppPaths.dataDir + "L1.json");
                        config.load();
                        config.put("ApaCameraId", String.valueOf(cameraId));
                        config.put("ApaCidSource", "manual");
                        config.put("ApaSrcW", String.valueOf(width));
                        config.put("ApaSrcH", String.valueOf(height));
                        config.save();
                        XLog.tag("MainActivity_v2").i("Save APA camera cid=" + cameraId + " " + width + "x" + height + " (manual) to L1.json");
                        // Runs only after the save succeeds; a failed load or save skips the
                        // restart and is only logged.
                        restartL1bg("ApaConfirm");
                    } catch (Exception ex) {
                        AppPaths.logError("MainActivity_v2", "onApaCameraSelected", ex);
                    }
                }
            }).start();
        }
    };

    public native void OnApaEnumDone(final int nRet);

    private native void startApaCameraEnum();

    final native void handleApaEnumResult();
    final native void showApaCameraConfirmDialog();
    final native void applyApaVisibility();

    public native void UploadLog(final Button mBtn_uploadLog);

    /**
     * Channel order handler: only a 7-character order is saved and applied; any other length gets
     * a failure toast.
     */
    final FirstRunChannelDialog.OrderListener mSetOrderListener = new FirstRunChannelDialog.OrderListener() {
        @Override
        public void onOrderSet(final String order) {
            if (order.length() == 7)
            {
                // The toast appears before the background work runs, whether or not that work
                // later succeeds.
                showToast("设置成功，重启全景摄像头");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JsonConfig config = new JsonConfig(AppPaths.dataDir + "L1.json");
                            config.load();
                            config.put("ChannelOrder", order);
                            config.save();
                            XLog.tag("MainActivity_v2").i("Save " + order + " to config file");

                            //先退出AVM线程
                            L1BGControl.Inst().ExitAVMThread();
                            Thread.sleep(500);
                            ADBHelper.Inst().SendADBCommand("killall l1bg");
                            Thread.sleep(500);
                            //用新设置重启l1bg
                            final String session = MainActivity.GetL1bgCMD(
                                    velsavo.com.l1mini.setup.SetupConfigs.fromPrefs(settingInfo),
                                    "ChannelOrder", mStrSessionID);
                            ADBHelper.Inst().SendADBCommand(session);
                            Thread.sleep(2000);
                            // If validation fails, the YUV receive thread stays stopped until
                            // something else starts it.
                            if (ConfigValidator.validate(config))
                            {
                                //拉起接收YUV线程
                                L1BGControl.Inst().StartReceiveYUVThread();
                            }
                        }catch (Exception e)
                        {
                            AppPaths.logError("MainActivity_v2", "onSetOrderComplete", e);
                        }
                    }
                }).start();
            }
            else
            {
                showToast("设置图像顺序失败！");
            }
        }
    };

    native static boolean isL1JsonMissing();

    @Override
    public native SharedPreferences getMSettingInfo();

    @Override
    public native void onWorkModeChanged(int newMode);

    @Override
    public native void onGroupFocused(String groupId);

    @Override
    public native void onItemFocused(String groupId, String itemKey, int position);

    @Override
    public native void openSettingsGroup(String groupId);

    @Override
    public native View getViewADAS();
    @Override
    public native View getViewTurning();
    @Override
    public native View getViewOtherSync();
    @Override
    public native View getViewSetting();

    @Override
    public native void onInitializeRequested();

    @Override
    public native void onStartRequested();

    @Override
    public native void onExitRequested();

    final native void applyInitState(boolean isInit);
    final native void refreshToolbarInfo();

    @Override
    public native void onDashboardTuneVisibilityChanged(boolean isVisible);
    @Override
    public native void onDashboardParamChanged(int param1, int param2);

    @Override
    public native void onHelpClick();

    @Override
    public native void onScoreClick();

    @Override
    public native void onAiAssistClick();

    @Override
    public native void onBootLoginSuccess(String sessionId, int score);

    @Override
    public native void onOnlineSessionRefreshed(String sessionId, int score);

    final native void showToast(final String msg);
    final native void restartL1bg(String successMsg);

    // ==================== MainActivity 模块 : 启动控制 ====================

    final native void startBydStartup();

    final native void bydStartUp();

    // ==================== 生命周期 ====================

    @Override
    protected native void onCreate(Bundle savedInstanceState);
    @Override
    protected native void onNewIntent(Intent intent);
    @Override
    protected native void onStart();
    @Override
    protected native void onResume();
    @Override
    protected native void onPause();
    @Override
    protected native void onDestroy();
    @Override
    public native void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    final native boolean InstallApk(String _fileName);
    final native void QueryNewVersion();
    final native void UpdateVersion();
    @Override
    public native void uploadLog(Button uploadBtn);
    @Override
    public native void onSettingAction(String actionKey);
    private native void setupNotice();
    final native String getUUID();
    final native boolean startupAllowed();

    private native void startDashboardProjection();

    private native String mapTabIdToGroupId(String tabId);
    private native boolean shouldLockStartButton();

    private native String resolveVehicleCode();
    final native String resolveUUIDFromCache();

    public native boolean isDebugCarForDashboard();

    // ==================== DashboardStartState ====================

    /**
     * 同一时间只允许一个 Dashboard 启动；令牌签发 120 秒后过期。
     */
    static final class DashboardStartState {
        /**
         * Token for one Dashboard start attempt; object identity, not field values, decides
         * whether it is current.
         */
        static final class DashboardStartToken {
            final long expiresAtMs;

            DashboardStartToken(long nowMs) {
                // Example: a token issued at 1000 ms expires at 121000 ms.
                this.expiresAtMs = nowMs + 120000;
            }

            /**
             * Expired from the exact expiry time onward, boundary included.
             */
            boolean isExpired(long nowMs) {
                return nowMs >= expiresAtMs;
            }
        }

        private final AtomicReference<DashboardStartToken> tokenRef = new AtomicReference<>();

        /**
         * Issues a token only when none is held; a second caller gets null until the first token
         * is released or cleared. Expiry is not checked here, so an expired token that was never
         * released still blocks new ones.
         */
        DashboardStartToken tryIssue(long nowMs) {
            DashboardStartToken token = new DashboardStartToken(nowMs);
            return tokenRef.compareAndSet(null, token) ? token : null;
        }

        boolean isActive() {
            return tokenRef.get() != null;
        }

        /**
         * True only for the exact object now held; a null token is never current.
         */
        boolean isCurrent(DashboardStartToken token) {
            return token != null && tokenRef.get() == token;
        }

        /**
         * Drops any held token unconditionally, so every in-flight start stops being current.
         */
        void clear() {
            tokenRef.set(null);
        }

        /**
         * Releases only if the given token is still the one held, so a stale start cannot clear a
         * newer token.
         */
        boolean release(DashboardStartToken token) {
            return token != null && tokenRef.compareAndSet(token, null);
        }
    }

    /** 按标志自动启动进行中时为 true。 */
    final AtomicBoolean autoStartFromFlagPending = new AtomicBoolean(false);

    private native boolean isDebugCar();

    private native boolean isDilink50();

}
