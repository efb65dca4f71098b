/*
 * Runs a first-launch setup checklist. On creation, a background thread reads the stored "InitVer"
 * preference, the L1.json check and, when needed, ADB availability, and then either opens
 * MainActivity_v2 straight away or shows five step rows and starts SetupController. The controller
 * asks for each step through onStepRetryRequested, which sends the permission step to the
 * runtime-permission and overlay-settings flow in this class and every other step to
 * SetupStepRunner. Results are forwarded only while the activity is still alive. State changes
 * come back through onStepStateChanged, which updates the matching row and the description and may
 * auto-upload logs. pendingCallback and pendingStep carry work across system dialogs, the settings
 * screen and ADB recovery, and onSetupCompleted records InitVer before the main screen opens.
 */
package velsavo.com.l1mini;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvishew.xlog.XLog;

import java.util.EnumMap;

import velsavo.com.l1mini.setup.LogUploader;
import velsavo.com.l1mini.setup.SetupController;
import velsavo.com.l1mini.setup.SetupStep;
import velsavo.com.l1mini.setup.SetupStepRunner;
import velsavo.com.l1mini.setup.SetupStepView;
import velsavo.com.l1mini.setup.StepState;

public class SetupWizardActivity extends AppCompatActivity implements SetupController.SetupListener {
    /**
     * Request codes tell the overlay-settings result in onActivityResult apart from the
     * runtime-permission result in onRequestPermissionsResult.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 30002;
    private static final int REQUEST_PERMISSIONS = 30001;

    private LinearLayout stepsLayout;
    private TextView titleView;
    private TextView versionView;
    private TextView descriptionView;
    private Button exitButton;
    private Button exitTopButton;
    private Button uploadButton;

    private SharedPreferences prefs;
    private SetupStepRunner stepRunner;
    private SetupController controller;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each step to its row; addStepView fills it in the order bindViews calls it, which is
     * also the order the rows appear on screen.
     */
    private final EnumMap<SetupStep, SetupStepView> stepViews = new EnumMap<>(SetupStep.class);

    /**
     * Controller callback for the permission step, held across the permission dialog and the
     * overlay settings screen; every path clears it before invoking it, so later results find it
     * null and are ignored.
     */
    private SetupController.StepCallback pendingCallback;
    /**
     * Step that reported it is waiting for ADB; resumePendingStep restarts it, and
     * reportStepFailure skips auto upload for it.
     */
    private SetupStep pendingStep;
    /**
     * True while the overlay settings screen is open, so onResume can complete the step when the
     * user comes back with the permission granted.
     */
    private boolean waitingOverlayPermission = false;
    /**
     * hasAllPermissions returns true only when every entry here is granted.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_setup_wizard);

        AppPaths.init();

        XLog.tag("SetupWizardActivity").i("Setup wizard enter, Version : 10107");
        // The same preference file (mode 0, private) is handed to SetupStepRunner and LogUploader
        // and holds InitVer, FirstRun and FirstRunGuidePending.
        prefs = getSharedPreferences("L1Setting", 0);
        stepRunner = new SetupStepRunner(this, prefs);
        controller = new SetupController(this);

        // Views must be bound before routing, because the route callback writes descriptionView
        // and controller state callbacks look rows up in stepViews.
        bindViews();
        showRouteChecking();
        routeByInitVersion();
    }

    private void bindViews() {
        stepsLayout = (LinearLayout) findViewById(R.id.layout_setup_steps);
        titleView = (TextView) findViewById(R.id.txt_setup_title);
        versionView = (TextView) findViewById(R.id.txt_setup_version);
        descriptionView = (TextView) findViewById(R.id.txt_setup_description);
        exitButton = (Button) findViewById(R.id.btn_setup_exit);
        exitTopButton = (Button) findViewById(R.id.btn_setup_exit_top);
        titleView.setText(R.string.v2_setup_title);
        versionView.setText("当前版本：10107");
        // Finishes this screen and then ends the whole process with System.exit.
        View.OnClickListener exitListener = new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                System.exit(0);
            }
        };
        // The null checks let the layout leave out either exit button or the upload button without
        // a crash.
        if (exitButton != null) {
            exitButton.setOnClickListener(exitListener);
        }
        if (exitTopButton != null) {
            exitTopButton.setOnClickListener(exitListener);
        }

        uploadButton = (Button) findViewById(R.id.btn_setup_upload);
        if (uploadButton != null) {
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadLog();
                }
            });
        }
        // Each row's retry button restarts only its own step through controller.start(step).
        addStepView(SetupStep.STEP_PERMISSION, getString(R.string.v2_setup_step1_title),
                getString(R.string.v2_setup_step1_retry));
        addStepView(SetupStep.STEP_ENABLE_ADB, getString(R.string.v2_setup_step2_title),
                getString(R.string.v2_setup_step2_retry));
        addStepView(SetupStep.STEP_INSTALL_ECHO, getString(R.string.v2_setup_step3_title),
                getString(R.string.v2_setup_step_retry));
        addStepView(SetupStep.STEP_READ_VIN, getString(R.string.v2_setup_step4_title),
                getString(R.string.v2_setup_step_retry));
        addStepView(SetupStep.STEP_DETECT_CAMERA, getString(R.string.v2_setup_step5_title),
                getString(R.string.v2_setup_step_retry));
    }

    private void addStepView(final SetupStep step, String title, String retryText) {
        SetupStepView view = new SetupStepView(this);
        view.setLabels(title, retryText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.start(step);
            }
        });
        stepViews.put(step, view);
        stepsLayout.addView(view);
    }

    private void showRouteChecking() {
        descriptionView.setText(R.string.v2_setup_route_checking);
    }

    /**
     * The stored version and the ADB probe are read off the main thread; the decision is posted
     * back through mainHandler. Examples: InitVer 0 shows the checklist without probing ADB,
     * InitVer 10107 opens the main screen, and any other nonzero value opens it only when ADB is
     * available. A missing L1.json forces the checklist in every case.
     */
    private void routeByInitVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int initVer = prefs.getInt("InitVer", 0);
                // Short-circuit evaluation means stepRunner.hasAdb runs only for a nonzero stored
                // version other than 10107.
                final boolean hasAdb = initVer > 0 && initVer != 10107 && stepRunner.hasAdb();
                final boolean jsonMissing = MainActivity_v2.isL1JsonMissing();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been closed while the thread ran, so nothing is
                        // touched then.
                        if (isFinishing()) {
                            return;
                        }
                        if (jsonMissing) {
                            XLog.tag("SetupWizardActivity").i(
                                    "Show setup checklist, L1.json missing, InitVer=" + initVer);
                        } else if (initVer == 10107 || hasAdb) {
                            XLog.tag("SetupWizardActivity").i(
                                    "Route to MainActivity_v2, InitVer=" + initVer + " hasAdb=" + hasAdb);
                            openMainActivity();
                            return;
                        } else {
                            XLog.tag("SetupWizardActivity").i(
                                    "Show setup checklist, InitVer=" + initVer);
                        }
                        // Both checklist branches reach this point; start() with no step begins
                        // the full run.
                        descriptionView.setText(R.string.v2_setup_intro);
                        controller.start();
                    }
                });
            }
        }, "Setup-Route").start();
    }

    /**
     * While an upload is already running, only the toast is shown. Otherwise a summary of every
     * step's status from controller.statusOf is logged and uploaded.
     */
    private void uploadLog() {
        if (LogUploader.isUploading()) {
            Toast.makeText(this, R.string.v2_setup_upload_uploading, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.v2_setup_upload_uploading, Toast.LENGTH_SHORT).show();
        StringBuilder summary = new StringBuilder();
        summary.append("手动上传日志，当前步骤状态: ");
        for (SetupStep step : SetupStep.values()) {
            summary.append(step.name()).append('=').append(controller.statusOf(step)).append(' ');
        }
        XLog.tag("SetupWizardActivity").i(summary.toString());
        LogUploader.upload(prefs, summary.toString(), uploadCallback);
    }

    /**
     * Posts to the main handler before showing toasts, so it works whichever thread LogUploader
     * reports on. The failure toast appends the summary passed back.
     */
    private final LogUploader.UploadCallback uploadCallback = new LogUploader.UploadCallback() {
        @Override
        public void onUploadResult(final boolean success, final String summary) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if (success) {
                        Toast.makeText(SetupWizardActivity.this, R.string.v2_setup_upload_success,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SetupWizardActivity.this,
                                getString(R.string.v2_setup_upload_failed) + " " + summary,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * Permission flow: runtime permissions first (answered in onRequestPermissionsResult), then
     * overlay permission in checkOverlayPermission, and only then onSuccess.
     */
    private void requestPermissionThenContinue(SetupController.StepCallback callback) {
        pendingCallback = callback;
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_PERMISSIONS);
            return;
        }
        checkOverlayPermission();
    }

    private boolean hasAllPermissions() {
        for (int i = 0; i < REQUIRED_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, REQUIRED_PERMISSIONS[i])
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing without a pending callback. If overlay drawing is not allowed, it opens the
     * system overlay settings for this package and waits; otherwise it clears the pending state
     * before reporting success.
     */
    private void checkOverlayPermission() {
        if (pendingCallback == null) {
            return;
        }
        if (!canDrawOverlays()) {
            waitingOverlayPermission = true;
            Toast.makeText(this, "请允许悬浮窗权限", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            return;
        }
        SetupController.StepCallback callback = pendingCallback;
        pendingCallback = null;
        waitingOverlayPermission = false;
        callback.onSuccess("权限已完成");
    }

    /**
     * On API 26 and above, reads the system-alert-window app-op directly and counts both allowed
     * and ignored as granted; a null AppOpsManager counts as not granted. Below 26, it asks
     * Settings.canDrawOverlays.
     */
    private boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT >= 26) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            if (appOps == null) {
                return false;
            }
            int mode = appOps.checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(), getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_IGNORED;
        }
        return Settings.canDrawOverlays(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes and any result that arrives after the callback was already
        // consumed.
        if (requestCode != REQUEST_PERMISSIONS || pendingCallback == null) {
            return;
        }
        // Re-checks the real grant state rather than reading grantResults, so a partial grant
        // fails the step.
        if (hasAllPermissions()) {
            checkOverlayPermission();
        } else {
            SetupController.StepCallback callback = pendingCallback;
            pendingCallback = null;
            callback.onFailure(getString(R.string.v2_setup_step1_failed));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from overlay settings, a still-missing permission fails the step and clears
        // the wait flag, so onResume will not retry.
        if (requestCode == REQUEST_OVERLAY_PERMISSION && pendingCallback != null) {
            if (canDrawOverlays()) {
                checkOverlayPermission();
            } else {
                SetupController.StepCallback callback = pendingCallback;
                pendingCallback = null;
                waitingOverlayPermission = false;
                callback.onFailure(getString(R.string.v2_setup_step1_failed));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both this and onActivityResult can see the return from settings; whichever runs first
        // consumes pendingCallback, and the other then sees null and does nothing.
        if (waitingOverlayPermission && pendingCallback != null && canDrawOverlays()) {
            checkOverlayPermission();
        }
    }

    @Override
    public void onStepStateChanged(SetupStep step, StepState state, String message, boolean pendingAdb) {
        if (state == StepState.FAILED) {
            XLog.tag("SetupWizardActivity").e("Setup step " + step.name() + " -> " + state.name() +
                    " : " + message + " needRestart=" + pendingAdb);
            reportStepFailure(step, message, pendingAdb);
        } else {
            XLog.tag("SetupWizardActivity").i("Setup step " + step.name() + " -> " + state.name() + " : " + message);
        }
        SetupStepView view = stepViews.get(step);
        if (view != null) {
            view.setState(state, stepStatusText(step, state, message));
        }
        if (state == StepState.RUNNING || state == StepState.FAILED) {
            descriptionView.setText(stepStatusText(step, state, message));
        }
    }

    /**
     * A non-empty message wins. Otherwise the step's running or failed string is used, and any
     * other state yields "".
     */
    private String stepStatusText(SetupStep step, StepState state, String message) {
        if (message != null && message.length() > 0) {
            return message;
        }
        if (state == StepState.RUNNING) {
            if (step == SetupStep.STEP_PERMISSION) {
                return getString(R.string.v2_setup_step1_running);
            }
            if (step == SetupStep.STEP_ENABLE_ADB) {
                return getString(R.string.v2_setup_step2_running);
            }
            if (step == SetupStep.STEP_INSTALL_ECHO) {
                return getString(R.string.v2_setup_step3_running);
            }
            if (step == SetupStep.STEP_READ_VIN) {
                return getString(R.string.v2_setup_step4_running);
            }
            if (step == SetupStep.STEP_DETECT_CAMERA) {
                return getString(R.string.v2_setup_step5_running);
            }
        } else if (state == StepState.FAILED) {
            if (step == SetupStep.STEP_PERMISSION) {
                return getString(R.string.v2_setup_step1_failed);
            }
            if (step == SetupStep.STEP_ENABLE_ADB) {
                return getString(R.string.v2_setup_step2_failed);
            }
            if (step == SetupStep.STEP_INSTALL_ECHO) {
                return getString(R.string.v2_setup_step3_failed);
            }
            if (step == SetupStep.STEP_READ_VIN) {
                return getString(R.string.v2_setup_step4_failed);
            }
            if (step == SetupStep.STEP_DETECT_CAMERA) {
                return getString(R.string.v2_setup_step5_failed);
            }
        }
        return "";
    }

    /**
     * Failures of the ADB-enable step, failures flagged pendingAdb and failures of the step
     * waiting for ADB are treated as expected and never uploaded. Other failures upload with the
     * "_SetupFailed" tag only when LogUploader allows it.
     */
    private void reportStepFailure(SetupStep step, String message, boolean pendingAdb) {
        if (step == SetupStep.STEP_ENABLE_ADB || pendingAdb || step == pendingStep) {
            XLog.tag("SetupWizardActivity").i("Skip auto upload for expected failure, step=" + step.name() +
                    " needRestart=" + pendingAdb + " reason=" + message);
            return;
        }
        if (!LogUploader.isUploadAllowed()) {
            return;
        }
        String summary = "自动上传: " + step.name() + " 失败: " + message;
        XLog.tag("SetupWizardActivity").i("Auto upload setup log, " + summary);
        LogUploader.upload(prefs, summary, "_SetupFailed", uploadCallback);
    }

    @Override
    public void onSetupCompleted() {
        // InitVer is stored before the main screen opens, so the next launch routes straight past
        // the checklist unless L1.json is missing.
        markInitVersion(prefs);
        XLog.tag("SetupWizardActivity").i("Setup completed, InitVer=10107" +
                " FirstRun=" + prefs.getInt("FirstRun", 1) +
                " pending=" + prefs.getBoolean("FirstRunGuidePending", false) +
                "; MainActivity_v2 will handle first-run guide after startup");
        Toast.makeText(this, R.string.v2_setup_completed_toast, Toast.LENGTH_SHORT).show();
        openMainActivity();
    }

    /**
     * Marks the first-run guide pending only on a fresh state, where InitVer is 0 and FirstRun is
     * 1 (both defaults when absent); both writes go in one apply. For example, a stored InitVer of
     * 10100 gets only InitVer set to 10107.
     */
    static void markInitVersion(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getInt("InitVer", 0) == 0 && prefs.getInt("FirstRun", 1) == 1) {
            editor.putBoolean("FirstRunGuidePending", true);
        }
        editor.putInt("InitVer", 10107).apply();
    }

    @Override
    public void onStepRetryRequested(SetupStep step, SetupController.StepCallback callback) {
        // Re-running the waiting step clears pendingStep, so auto-resume will not fire for it
        // again and its later failures can be uploaded again.
        if (pendingStep == step) {
            pendingStep = null;
        }
        if (step == SetupStep.STEP_PERMISSION) {
            requestPermissionThenContinue(callback);
        } else if (step == SetupStep.STEP_ENABLE_ADB) {
            stepRunner.runEnableAdb(createStepCallback(step, callback));
        } else if (step == SetupStep.STEP_INSTALL_ECHO) {
            stepRunner.runInstallEcho(createStepCallback(step, callback));
        } else if (step == SetupStep.STEP_READ_VIN) {
            stepRunner.runReadVin(createStepCallback(step, callback));
        } else if (step == SetupStep.STEP_DETECT_CAMERA) {
            stepRunner.runDetectCamera(createStepCallback(step, callback));
        }
    }

    /**
     * Drops runner results once the activity is finishing or destroyed. A wait for ADB is
     * remembered in pendingStep before it is reported as a failure, so reportStepFailure can
     * recognise it; an immediate resume is then tried in case ADB has already recovered.
     */
    private SetupStepRunner.StepListener createStepCallback(final SetupStep step, final SetupController.StepCallback callback) {
        return new SetupStepRunner.StepListenerAdapter() {
            @Override
            public void onSuccess(String message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                callback.onSuccess(message);
            }

            @Override
            public void onWaitingAdb(String message, AdbWatcher.AdbInfo info) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                pendingStep = step;
                XLog.tag("SetupWizardActivity").i("Setup waiting for ADB: " +
                        info.reason + " attempt=" + info.attempt);
                callback.onFailure(message);
                resumePendingStep();
            }

            @Override
            public void onFailure(String message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                callback.onFailure(message);
            }
        };
    }

    /**
     * Restarts the waiting step only when the activity is alive, RecoveryHelper allows it,
     * ADBHelper is initialised and the controller still shows that step as FAILED. pendingStep is
     * cleared before start so a new wait can set it again.
     */
    void resumePendingStep() {
        if (isFinishing() || isDestroyed() || !RecoveryHelper.canResume(this)) {
            return;
        }
        if (pendingStep == null || !ADBHelper.Inst().IsInit() ||
                controller.statusOf(pendingStep) != StepState.FAILED) {
            return;
        }
        SetupStep step = pendingStep;
        pendingStep = null;
        XLog.tag("SetupWizardActivity").i("Automatically resume setup after ADB recovery: " + step);
        controller.start(step);
    }

    /**
     * Finishing here keeps this wizard off the back stack.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity_v2.class);
        startActivity(intent);
        finish();
    }
}
