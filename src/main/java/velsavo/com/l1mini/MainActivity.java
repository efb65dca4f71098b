/*
 * Drives a landscape settings screen. It prepares a separate package and starts that package's
 * background processes through an ADB helper. It also logs into a server and stores the user's
 * choices in the "L1Setting" SharedPreferences. onCreate requests runtime permissions, and
 * onPermissionsOk is reached whether or not they are granted; it runs checkExpiry and then
 * createMainPage, which builds the UI once through setupAllUi. On a fresh start createMainPage
 * launches initThread and loginToServer on two worker threads that share androidId, sessionId,
 * score and loggedIn; initThread polls loggedIn before it starts the camera process in login mode.
 * Spinner touches and selections flow through onSettingChanged and saveSetting, which persist each
 * value and tell a running ADAS service or Dashboard to reload, while worker threads touch views
 * only by posting to mainHandler.
 */
package velsavo.com.l1mini;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.elvishew.xlog.XLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import velsavo.com.l1mini.Bean.L1WebUserInfo;
import velsavo.com.l1mini.Bean.UpdateRet;

public class MainActivity extends AppCompatActivity {

    String tag = MainActivity.class.getSimpleName();
    Context appContext = null;

    SharedPreferences prefs = null;

    /**
     * Gates onSettingChanged and saveSetting. setupSettingTabs clears it before restoring spinner
     * selections, and a helper thread sets it again about 3 s later. Selection callbacks fired
     * while the tabs are being filled therefore neither save anything nor change the help text.
     */
    boolean uiReady = false;
    TextView functionIntro = null;
    TextView scoreView = null;
    ImageView imgIntro = null;
    RadioButton radioIvi = null;
    RadioButton radioDashboard = null;
    RadioGroup viewTypeGroup = null;
    Button startButton = null;
    TextView imgIntroText = null;

    /**
     * Sixteen upper-case hex characters: characters 8 to 23 of the MD5 hex of the VIN. startUp,
     * getAndroidId and uploadLog all use this same slice. onLoginSuccess may overwrite it with an
     * id supplied by its caller.
     */
    String androidId = "";
    /**
     * Directory of the installed velsavo.com.echo package, ending in '/', set by parseBasePath
     * from "pm path" output. It is empty until parsed. buildCommand appends "base.apk" and
     * "lib/arm64" to it directly, so the trailing slash is required.
     */
    String basePath = "";

    /**
     * Static so other classes can read it; true from onCreate until onDestroy.
     */
    public static boolean running = false;
    boolean pending = false;
    Handler mainHandler = null;

    /**
     * Set while a log upload is in flight, so repeated taps of the upload button start nothing.
     * Both upload callbacks and the exception path clear it.
     */
    boolean uploading = false;
    /**
     * Set when phone_test.txt exists on external storage; getAndroidId then uses a fixed VIN
     * instead of asking the vehicle.
     */
    boolean testMode = false;

    boolean permissionsGranted = false;
    /**
     * Set once the Dashboard activity has been launched, by either the start button or
     * btn_SetDashboard, so neither launches it a second time during this activity's life.
     */
    boolean dashboardStarted = false;
    /**
     * Written by the login thread and polled by initThread. If it is already true when initThread
     * checks, the camera process starts early in cache mode; otherwise initThread waits at most 10
     * s for it.
     */
    boolean loggedIn = false;
    /**
     * Makes setupAllUi run its body only once, whichever path in createMainPage calls it.
     */
    boolean uiInitialized = false;
    /**
     * Latest "AT" value read by the debug polling thread; kept in a field so the posted runnable
     * shows the value read just before posting.
     */
    String debugText = "";

    RelativeLayout leftLayout = null;
    RelativeLayout rightLayout = null;
    RelativeLayout startLayout = null;
    RelativeLayout dashboardLayout = null;
    RelativeLayout dashboardSettingLayout = null;
    RelativeLayout swaLayout = null;

    FileWriter logWriter = null;
    int counter = 0;
    /**
     * Makes onResume act on the launching intent's "start" extra only once.
     */
    boolean startHandled = false;
    /**
     * Server session id, taken from the cached "Session" preference or a fresh login. It is passed
     * as the extra argument whenever the l1bg process is started.
     */
    String sessionId = "";
    /**
     * Stays at -1 until loaded from preferences, the session cache or the server. The start button
     * refuses to run below 5, so starting is impossible until a real score arrives.
     */
    int score = -1;
    String dilinkVer = "";
    String autoType = "";
    Button checkVersionButton = null;
    TextView changelogView = null;


    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches;
     * hasAllPermissions checks every entry.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
    };


    /**
     * Builds one shell line that runs a Java main class through app_process. The class path puts a
     * system jar before this package's base.apk, and the native path adds its lib/arm64 folder.
     * libPath is always the first program argument, followed by args1 and args2, each only when
     * non-empty. The command is wrapped in nohup, its output is discarded and it is backgrounded
     * with &, so sending it does not wait for the process. Example: basePath "/data/app/p/", name
     * "l1echo", class C, args1 "Main", args2 "" gives "nohup app_process ... --nice-name=l1echo C
     * /data/app/p/lib/arm64 Main > /dev/null 2>&1 &".
     */
    public static String buildCommand(String basePath, String ProcessName, String MainClassName, String args1, String args2) {
        String jarPath = basePath + "base.apk";
        String libPath = basePath + "lib/arm64";
        String javaClassPath = "/system/framework/bmmcamera.jar:" + jarPath;
        String javaLibraryPath = "/system/lib64:" + libPath;
        String ret = "app_process -Djava.class.path=" + javaClassPath +
                " -Djava.library.path=" + javaLibraryPath +
                " /system/bin --nice-name=" + ProcessName + " " + MainClassName + " " + libPath;
        if (args1.length() > 0) ret += " " + args1;
        // nohup is prefixed after args1 is appended, and args2 is appended after it, so args2
        // always follows args1. An empty args1 moves args2 into the second argument slot.
        ret = "nohup " + ret + (args2.length() > 0 ? " " + args2 : "");
        ret += " > /dev/null 2>&1 &";
        return ret;
    }


    /**
     * 更新模式相关的视图
     */
    private void updateModeViews(int checkedId) {
        // Looked up on every call. Only the two mode ids below change anything; any other
        // checkedId leaves every view as it was.
        Button button = (Button) findViewById(R.id.btn_SetDashboard);

        if (R.id.radioIVI == checkedId) {
            // 隐藏投射仪相关设置
            dashboardLayout.setVisibility(View.GONE);
            button.setVisibility(View.INVISIBLE);

            // 显示转向辅助选项，隐藏倒挡显示选项
            findViewById(R.id.txt_TurningAssist).setVisibility(View.VISIBLE);
            findViewById(R.id.Spinner_TurningAssist).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_ReverseGearShow).setVisibility(View.GONE);
            findViewById(R.id.Spinner_ReverseGearShow).setVisibility(View.GONE);

            // 虚拟窗口说明文字
            functionIntro.setText("在桌面显示一个悬浮窗，可以查看车辆前后视频，以及驾驶辅助信息");
            imgIntro.setImageResource(R.drawable.main_help);
        } else if (R.id.radioDashboard == checkedId) {
            // 显示投射仪相关设置
            dashboardLayout.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);

            // 隐藏转向辅助选项，显示倒挡显示选项
            findViewById(R.id.txt_TurningAssist).setVisibility(View.GONE);
            findViewById(R.id.Spinner_TurningAssist).setVisibility(View.GONE);
            findViewById(R.id.txt_ReverseGearShow).setVisibility(View.VISIBLE);
            findViewById(R.id.Spinner_ReverseGearShow).setVisibility(View.VISIBLE);

            // 显示投射仪说明文字和图片
            functionIntro.setText("当您的爱车支持仪表盘投屏时，使用此模式，将车辆后方视频投射到仪表盘上");
            imgIntro.setImageResource(R.drawable.dashboard_sample);
        }
    }

    /**
     * 让child添加到anchor的下面
     */
    private void setBelow(View child, int anchor) {
        // The cast requires RelativeLayout.LayoutParams. That holds for a child of a
        // RelativeLayout or a view inflated with a RelativeLayout root; anything else throws
        // ClassCastException. Removing the old BELOW rule first leaves only the new anchor.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child.getLayoutParams();
        lp.removeRule(RelativeLayout.BELOW);
        lp.addRule(RelativeLayout.BELOW, anchor);
        child.setLayoutParams(lp);
        child.requestLayout();
    }

    /**
     * Builds the dashboard view mask from three checkboxes: left adds 1, middle adds 2, right adds
     * 4. When DashboardSR is non-zero the middle box is ignored, so all three checked gives 5
     * instead of 7. A missing checkbox counts as unchecked. The mask is stored under
     * "DashboardShow", which setupAllUi reads back to restore the boxes, and is also returned.
     */
    private int saveDashboardShow() {

        int val = 0;
        int SR = prefs.getInt("DashboardSR", 0);
        CheckBox cb = (CheckBox) dashboardLayout.findViewById(R.id.checkbox_dashboard_left);
        if (null != cb && cb.isChecked()) val |= 1;

        // DashboardSR is written by the SR checkbox in the dashboard settings pane, with 1 meaning
        // checked.
        if (0 == SR) {
            cb = (CheckBox) dashboardLayout.findViewById(R.id.checkbox_dashboard_middle);
            if (null != cb && cb.isChecked()) val |= 2;
        } else {
            XLog.tag(tag).i("Dashboard SR mode,disable middle view");
        }

        cb = (CheckBox) dashboardLayout.findViewById(R.id.checkbox_dashboard_right);
        if (null != cb && cb.isChecked()) val |= 4;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("DashboardShow", val);
        editor.apply();

        XLog.tag(tag).i("Dashboard show type : " + val);
        return val;
    }

    /**
     * 检查到期时间
     */
    private void checkExpiry() {
        // Ends the activity and the process with System.exit(0) unless the current calendar year
        // equals the constant in the check. System.exit does not return, so createMainPage is
        // never reached in that case. AppDirs.initLogger runs only after the check passes.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (year != 2025) {
            finish();
            System.exit(0);
        }

        AppDirs.initLogger();    // 初始化目录
    }

    /**
     * 检查权限
     */
    private void checkPermissions() {

        // If everything is already granted, startup continues synchronously. Otherwise the answer
        // arrives later in onRequestPermissionsResult under request code 1, which calls
        // onPermissionsOk itself.
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else {
            onPermissionsOk();
        }
    }

    /**
     * Returns false at the first permission that is not granted, and true only when every entry of
     * PERMISSIONS is granted.
     */
    private boolean hasAllPermissions() {
        for (String p : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reached both when all permissions are granted and after a denial, so the main page is always
     * built; permissionsGranted is therefore set even when some permissions were refused.
     */
    private void onPermissionsOk() {
        permissionsGranted = true;

        // 重要数据的初始化
        checkExpiry();
        XLog.tag(tag).i("Version : 10025");

        createMainPage();
    }

    private void showPermissionDenied() {
        Toast.makeText(this, "某些权限被拒绝，功能可能受限", Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns "pm path" output into the package directory: everything after the first ':' up to and
     * including the last '/'. Example: "package:/data/app/p-1/base.apk" becomes "/data/app/p-1/".
     * A trailing newline after base.apk is cut off along with the file name. If the last '/' sits
     * before index 4, the parse fails, basePath keeps its old value and "" is returned.
     */
    String parseBasePath(String path) {
        String dir;
        // package:/data/app/~~bExOEEZSQu4lFn_inlYHcA==/velsavo.com.echo-lWdOTW8W4a_pCKQvXEIS3g==/base.apk
        int pos = path.indexOf(':');
        // With no ':' present, indexOf gives -1, so substring(0) keeps the whole input.
        dir = path.substring(pos + 1);
        pos = dir.lastIndexOf('/') + 1;
        if (pos < 5) {
            XLog.tag(tag).i("path parse failed : " + dir);
            return "";
        }
        dir = dir.substring(0, pos);
        XLog.tag(tag).i("path : " + dir);
        basePath = dir;
        return dir;
    }

    /**
     * Used when the boot service has already run. It fills the vehicle label, score and device
     * code from preferences instead of querying the vehicle. A stored VIN shorter than 5
     * characters stops it after a toast and leaves androidId empty. It is called on the main
     * thread from createMainPage, so scoreView is set directly. Any exception is logged and
     * swallowed.
     */
    void startUp() {
        try {
            XLog.tag(tag).i("BootStartUp start!");
            TextView txt = (TextView) findViewById(R.id.txt_VehicleType);
            dilinkVer = prefs.getString("DilinkVer", "");
            autoType = prefs.getString("Autotype", "");
            String t = autoType + " " + dilinkVer;
            if (null != txt) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        txt.setText("车型：" + t);
                    }
                });
            }
            // The score cached in preferences defaults to 0 here, which still keeps the start
            // button refusing until a login raises it.
            score = prefs.getInt("Score", 0);
            scoreView.setText(String.format("%d", score));

            String vin = prefs.getString("VIN", "");
            if (vin.length() < 5) {
                toast("无法获取车机码");
                return;
            }
            // Same derivation as getAndroidId: MD5 hex of the VIN, characters 8 to 23 (16
            // characters), upper-cased.
            androidId = FileUtil.md5(vin).substring(8, 24).toUpperCase();
            TextView idView = (TextView) findViewById(R.id.txt_AndroidID);
            if (null != idView) idView.setText("车机码：" + androidId);

            XLog.tag(tag).i("BootStartUp end!");
        } catch (Exception e) {
            XLog.tag(tag).i("BootStartUp error : " + e.toString());
            XLog.tag(tag).i(Log.getStackTraceString(e));
        }
    }

    /**
     * Fills the TabHost with four settings pages and binds each spinner to the preference of the
     * same name. Every spinner follows one pattern: restore the stored index, show the option's
     * help when touched, and save through saveSetting on selection. Defaults differ by key: 0 for
     * BSD_ShowCondition, BSDWarnning and SWSync, and 1 for the rest. It also wires the upload,
     * calibration, channel-order, changelog and help buttons, then re-enables settings handling
     * after 3 s.
     */
    void setupSettingTabs(LayoutInflater inflater) {

        // Cleared first so that the selection callbacks caused by the setSelection calls below are
        // ignored by onSettingChanged and saveSetting.
        uiReady = false;
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        // inflate with a non-null root attaches the layout and returns that root. These four
        // variables therefore all refer to the tab content container, and every later findViewById
        // on settingView searches the views of all four pages.
        View turningView = inflater.inflate(R.layout.setting_main_turning, tabHost.getTabContentView());
        View otherSyncView = inflater.inflate(R.layout.setting_main_othersync, tabHost.getTabContentView());
        View adasView = inflater.inflate(R.layout.setting_main_adas, tabHost.getTabContentView());
        View otherView = inflater.inflate(R.layout.setting_main_other, tabHost.getTabContentView());

        // Each setContent id must exist in one of the layouts inflated above, or TabHost throws
        // when it builds the tab.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("转向联动").setContent(R.id.tab_turning));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("其他联动").setContent(R.id.tab_othersync));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("辅助驾驶").setContent(R.id.tab_adas));
        tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("软件设置").setContent(R.id.tab_setting));


        View settingView = adasView;
        Spinner spinner = (Spinner) settingView.findViewById(R.id.Spinner_BSD_ShowCondition);
        if (null != spinner) {
            int val = prefs.getInt("BSD_ShowCondition", 0);
            XLog.tag(tag).i("BSD_ShowCondition setting : " + val);
            // The listener is attached after this call, but a Spinner can still report the
            // selection once it is laid out; saveSetting drops that report while uiReady is false.
            spinner.setSelection(val, true);

            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only ACTION_DOWN triggers the help text. Returning false lets the Spinner
                    // still handle the touch and open its list.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        onSettingChanged("BSD_ShowCondition");
                    }
                    return false;
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int id, long l) {
                    saveSetting("BSD_ShowCondition", id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        spinner = (Spinner) settingView.findViewById(R.id.Spinner_BSDWarnning);
        if (null != spinner) {
            int val = prefs.getInt("BSDWarnning", 0);
            XLog.tag(tag).i("BSDWarnning setting : " + val);
            spinner.setSelection(val, true);

            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        onSettingChanged("BSDWarnning");
                    }
                    return false;
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int id, long l) {
                    saveSetting("BSDWarnning", id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        // Reads LUTName from L1.json. "Undefined" shows a warning in dark red and "Fit" shows a
        // confirmation; any other value, or a missing key, leaves the layout's own text.
        TextView txt = (TextView) settingView.findViewById(R.id.txt_BSD_Available);
        String key = "LUTName";
        JsonConfig jsoncfg = new JsonConfig(AppDirs.dataDir + "L1.json");
        jsoncfg.loadFromFile();
        String sval = jsoncfg.getValue(key);
        if (null != sval) {
            if (sval.equals("Undefined")) {
                txt.setText("您的车型未适配好，盲区检测准确率可能受影响");
                txt.setTextColor(0xffc00000);
            } else if (sval.equals("Fit")) {
                txt.setText("您的车型已经适配，可以使用盲区检测功能");
            }
        }

        // Same container as before, as noted at the inflate calls; these reassignments only group
        // the lookups by page.
        settingView = turningView;
        spinner = (Spinner) settingView.findViewById(R.id.Spinner_SWSync);
        if (null != spinner) {
            int val = prefs.getInt("SWSync", 0);
            XLog.tag(tag).i("Streering whell sync : " + val);
            spinner.setSelection(val, true);

            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        onSettingChanged("SWSync");
                    }
                    return false;
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int id, long l) {
                    saveSetting("SWSync", id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        spinner = (Spinner) settingView.findViewById(R.id.Spinner_TurningAssist);
        if (null != spinner) {
            // TurningAssist and the keys below it default to 1, unlike the BSD keys and SWSync.
            int val = prefs.getInt("TurningAssist", 1);
            XLog.tag(tag).i("TurningAssist setting : " + val);
            spinner.setSelection(val, true);

            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        onSettingChanged("TurningAssist");
                    }
                    return false;
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int id, long l) {
                    saveSetting("TurningAssist", id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        spinner = (Spinner) settingView.findViewById(R.id.Spinner_LaneChangeAssist);
        if (null != spinner) {
            int val = prefs.getInt("LaneChangeAssist", 1);
            XLog.tag(tag).i("LaneChangeAssist setting : " + val);
            spinner.setSelection(val, true);
            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        onSettingChanged("LaneChangeAssist");
                    }
                    return false;
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int id, long l) {
                    saveSetting("LaneChangeAssist", id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }


        settingView = otherSyncView;
        spinner = (Spinner) settingView.findViewById(R.id.Spinner_Deepbrake);
        if (null != spinner) {
            int val = prefs.getInt("Deepbrake", 1);
            XLog.tag(tag).i("Deepbrake setting : " + val);
            spinner.setSelection(val, true);

            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        onSettingChanged("Deepbrake");
                    }
                    return false;
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int id, long l) {
                    saveSetting("Deepbrake", id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        spinner = (Spinner) settingView.findViewById(R.id.Spinner_ReverseGearShow);
        if (null != spinner) {
            int val = prefs.getInt("ReverseGearShow", 1);
            XLog.tag(tag).i("ReverseGearShow setting : " + val);
            spinner.setSelection(val, true);
            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        onSettingChanged("ReverseGearShow");
                    }
                    return false;
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int id, long l) {
                    saveSetting("ReverseGearShow", id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        settingView = otherView;
        spinner = (Spinner) settingView.findViewById(R.id.Spinner_Boot);
        if (null != spinner) {
            int val = prefs.getInt("BootSetting", 1);
            XLog.tag(tag).i("BootSetting : " + val);
            spinner.setSelection(val, true);
            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        onSettingChanged("BootSetting");
                    }
                    return false;
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int id, long l) {
                    saveSetting("BootSetting", id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // Opens the upload dialog with a reference to this activity.
        Button btn = (Button) settingView.findViewById(R.id.btn_UploadLog);
        if (null != btn) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UploadLogFragment upload = new UploadLogFragment();
                    upload.setMainActivity(MainActivity.this);
                    upload.show(getSupportFragmentManager(), "UploadLogDialogFragment");
                }
            });
        }

        btn = (Button) settingView.findViewById(R.id.btn_Calibration);
        if (null != btn) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calibration needs the camera connection; without it the user is told to
                    // retry and nothing starts. DumpData runs on its own thread, so the click
                    // returns at once and CalibrationActivity starts without waiting for it.
                    if (!L1BGControl.getInst().IsConnected()) {
                        toast("尚未启动全景摄像头，请稍候再试");
                        return;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            L1BGControl.getInst().DumpData();
                        }
                    }).start();
                    startActivity(new Intent(MainActivity.this, CalibrationActivity.class));
                }
            });
        }


        // Same DumpData call as calibration, then the channel order dialog opens. Its result goes
        // to orderCallback, which accepts only 7-character answers.
        btn = (Button) settingView.findViewById(R.id.btn_SetChannleOrder);
        if (null != btn) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            L1BGControl.getInst().DumpData();
                        }
                    }).start();
                    new ChannelOrderDialog(MainActivity.this, orderCallback).show();
                }
            });
        }

        // Builds a non-cancelable changelog dialog filled from the raw changelog resource,
        // appending "\n" after each line read. If reading fails, the error is printed and whatever
        // was read so far is shown.
        btn = (Button) settingView.findViewById(R.id.btn_Changelog);
        if (null != btn) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dialog = new Dialog(MainActivity.this);
                    dialog.setContentView(R.layout.layout_changelog); // 加载自定义布局
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    // Kept in fields so queryNewVersion and downloadUpdate, which run later on
                    // worker threads, can update this dialog. Opening another changelog dialog
                    // repoints them to the new one.
                    changelogView = dialog.findViewById(R.id.changelog);
                    Button changelog_closeButton = dialog.findViewById(R.id.changelog_closeButton);
                    InputStream inputStream = getResources().openRawResource(R.raw.changelog);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        reader.close();
                        inputStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    changelogView.setText(sb.toString());

                    changelog_closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    checkVersionButton = dialog.findViewById(R.id.changelog_checkVersion);
                    if (null != checkVersionButton) {
                        checkVersionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The button's label is its state. While it shows the check text,
                                // a tap queries the server; queryNewVersion then relabels it with
                                // the download text, so the next tap calls downloadUpdate instead.
                                if (checkVersionButton.getText().equals("检查新版本")) {
                                    // From API 26, installing an APK needs the unknown-sources
                                    // grant. Without it the grant settings page opens and the
                                    // handler returns, so the user taps again after granting. If
                                    // opening that page throws, the query continues anyway.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        if (!getPackageManager().canRequestPackageInstalls()) {
                                            try {
                                                Uri packageURI = Uri.parse("package:" + appContext.getPackageName());
//注意这个是8.0新api
                                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                                                startActivityForResult(intent, 1000);
                                                toast("请同意授权后，再点击一次");
                                                checkVersionButton.setEnabled(true);
                                                return;
                                            } catch (Exception e) {
                                                XLog.tag(tag).i("ACTION_MANAGE_UNKNOWN_APP_SOURCES error : " + e.toString());
                                            }
                                        }
                                    }
                                    queryNewVersion();
                                } else {
                                    checkVersionButton.setEnabled(false);
                                    downloadUpdate();
                                }
                            }
                        });
                    }

                    TextView txt = dialog.findViewById(R.id.changelog_curver);
                    if (null != txt) txt.setText("当前版本：10025");

                    // Shown 100 ms later through mainHandler. setCancelable(false) below runs
                    // before then, so back presses and outside taps never close the dialog; only
                    // the close button does.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    }, 100);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                }
            });
        }

        // Looked up on the whole activity layout rather than on settingView.
        btn = (Button) findViewById(R.id.btn_Help);
        if (null != btn) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dialog = new Dialog(MainActivity.this);
                    dialog.setContentView(R.layout.layout_help); // 加载自定义布局
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    Button closeButton = (Button) dialog.findViewById(R.id.btn_HelpClose);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    }, 100);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                }
            });
        }

        // Re-enables settings handling on a plain thread after about 3 s; if the sleep is
        // interrupted, it is re-enabled at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }
                uiReady = true;
            }
        }).start();
    }

    /**
     * Zips the log folder to "<id>_<model>_<yyyyMMddHHmmss>.zip" at the external storage root and
     * uploads it. On success the log folder and the zip are deleted. On failure the zip is
     * deleted, and the log folder only if the zip exceeded 32 MiB. It then separately uploads the
     * AVM_0.jpg calibration image until UploadAVM records a success. The button stays disabled
     * until a callback or an exception re-enables it.
     */
    public void uploadLog(Button btn) {
        if (uploading) return;

        btn.setEnabled(false);
        uploading = true;

        // Read on the calling thread and captured for the worker, which uses it only when
        // androidId is empty.
        String vin = prefs.getString("VIN", "");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String zipName = "";
                    // The id part is androidId when known; otherwise it is the same MD5 slice
                    // computed from the stored VIN.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    autoType = prefs.getString("Autotype", "");
                    if (androidId != null && androidId.length() > 0) {
                        zipName = String.format("%s_%s_%s.zip", androidId, autoType, sdf.format(new Date()));
                    } else if (vin.length() > 0) {
                        zipName = String.format("%s_%s_%s.zip", FileUtil.md5(vin).substring(8, 24).toUpperCase(), autoType, sdf.format(new Date()));
                    }
                    String src = "/storage/emulated/0/" + zipName;
                    FileUtil.zipFolder(AppDirs.logDir, src);

                    toast("开始传输，请稍候");

                    // Both callbacks post all view and toast work to mainHandler, so they make no
                    // assumption about the thread that calls them. uploading is cleared first so
                    // another upload can start.
                    L1Server.Inst().UploadFile(src, zipName, new L1Server.UploadCallback() {
                        @Override
                        public void onSuccess() {
                            uploading = false;

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(appContext, "上传成功", Toast.LENGTH_SHORT).show();
                                    btn.setEnabled(true);
                                }
                            });

                            FileUtil.deleteRecursively(AppDirs.logDir);
                            new File(src).delete();
                        }

                        @Override
                        public void onFailure(String msg) {
                            uploading = false;

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(appContext, "上传失败 " + msg, Toast.LENGTH_SHORT).show();
                                    btn.setEnabled(true);
                                }
                            });
                            File file = new File(src);
                            // 32 * 1024 * 1024 = 33,554,432 bytes; after a failure with a smaller
                            // zip, the logs are kept for the next attempt.
                            if (file.length() > 32 * 1024 * 1024L) {
                                FileUtil.deleteRecursively(AppDirs.logDir);
                            }
                            file.delete();
                        }
                    });

                    // 上传AVM图片到服务器
                    int up = prefs.getInt("UploadAVM", 0);
                    // Started right after the log upload call, without waiting for its result. It
                    // runs only while UploadAVM is 0 and the model is known. The flag becomes 1 on
                    // success, so a failure retries on a later upload. Dots in the stored version
                    // become underscores, so "1.2.3" yields a name ending "_1_2_3.jpg".
                    if (0 == up && autoType.length() > 0) {
                        File f = new File(CalibrationActivity.calibrationDir + "AVM_0.jpg");
                        if (f.exists()) {
                            zipName = String.format("%s_%s_%s.jpg", androidId, autoType, prefs.getString("DilinkVer", "").replace(".", "_"));
                            L1Server.Inst().UploadFile(f.getPath(), zipName, new L1Server.UploadCallback() {
                                @Override
                                public void onSuccess() {
                                    XLog.tag(tag).i("Upload AVM image success!");
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("UploadAVM", 1);
                                    editor.apply();
                                }

                                @Override
                                public void onFailure(String msg) {
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception clears uploading and re-enables the button here.
                    XLog.tag(tag).i("Upload log error : " + e.toString());
                    XLog.tag(tag).i(Log.getStackTraceString(e));
                    uploading = false;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btn.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Public entry for reporting a successful login: it replaces androidId and score and refreshes
     * both labels on the main thread.
     */
    public void onLoginSuccess(String id, int points) {
        try {
            androidId = id;
            score = points;
            TextView txt = (TextView) findViewById(R.id.txt_AndroidID);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    txt.setText("车机码：" + androidId);
                    scoreView.setText(String.format("%d", score));
                }
            });
        } catch (Exception e) {
            XLog.tag(tag).i("OnLoginSuccess error : " + e.toString());
            XLog.tag(tag).i(Log.getStackTraceString(e));
        }
    }

    // 初始化子线程
    void initThread() {
        // Worker sequence that brings the background processes up. It shows the cached model,
        // confirms ADB with "echo l1", then installs or locates velsavo.com.echo. It starts l1echo
        // and connects, upgrading it when its version is below 10025, and waits for login. It then
        // reads the model and VIN, starts l1bg, and begins YUV reception before setting initDone.
        // Every early return leaves initDone false, and no process starts before basePath is
        // known, because buildCommand depends on it.
        try {
            boolean getVerOk = false;
            // One editor collects several puts, and each apply below commits everything pending.
            // The DilinkVer put after getprop is therefore committed only by a later apply, and is
            // not saved if the method returns first.
            SharedPreferences.Editor editor = prefs.edit();

            TextView txt = (TextView) findViewById(R.id.txt_VehicleType);
            dilinkVer = prefs.getString("DilinkVer", "");
            autoType = prefs.getString("Autotype", "");
            // When both values are cached, the label is shown now and getVerOk skips the later
            // label update.
            if (dilinkVer.length() > 0 && autoType.length() > 0) {
                getVerOk = true;
                String t = autoType + " " + dilinkVer;
                if (null != txt) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            txt.setText("车型：" + t);
                        }
                    });
                }
            }

            if (!ADBHelper.Inst().Init(appContext)) {
                // A failed Init ends the sequence; the toast asks for an app restart after the
                // first ADB authorization.
                toast("第一次授权ADB，需要重启APP");
                return;
            }

            // 执行测试命令
            for (int i = 0; i < 6; i++) {
                // Up to six probes, five seconds apart, for at most 25 s of sleep. A probe
                // succeeds only when the reply is exactly "l1"; the sixth failure ends the
                // sequence.
                if ((ADBHelper.Inst().SendCommandAndGetResult("echo l1")).equals("l1")) {
                    toast("ADB授权成功！");
                    break;
                }
                if (i == 5) {
                    toast("ADB授权失败，无法启动相关功能！");
                    return;
                }
                Thread.sleep(5000);
            }


            // 检测APK安装情况，没安装就安装上
            String pathInfo = ADBHelper.Inst().SendCommandAndGetResult("pm path velsavo.com.echo", 1000, 1);
            // Empty output means the package is not installed. installEcho then installs it and
            // sets basePath itself; otherwise the path is parsed here.
            if (0 == pathInfo.length()) {
                toast("首次运行，正在初始化，请稍候……");
                if (!installEcho()) {
                    toast("初始化失败，请允许ADB授权，或者重新打开APP");
                    return;
                }
            } else {
                parseBasePath(pathInfo);
            }

            if (dilinkVer.length() == 0) {
                // Read from the system property only when nothing is cached. The trimmed value is
                // stored, while the field keeps the raw result.
                dilinkVer = ADBHelper.Inst().SendCommandAndGetResult("getprop ro.vehicle.type");
                editor.putString("DilinkVer", dilinkVer.trim());
                XLog.tag(tag).i("Dilink ver : " + dilinkVer);
            } else {
                XLog.tag(tag).i("Dilink ver : " + dilinkVer);
            }

            // 启动底层
            ADBHelper.Inst().SendADBCommand("killall l1echo");
            // Any running l1echo is killed first. After launching it in "Main" mode, the thread
            // waits 2 s before trying to connect.
            Thread.sleep(500);
            XLog.tag(tag).i("Start echo...");
            String str = buildCommand(basePath, "l1echo", "velsavo.com.echo.Echo", "Main", "");
            ADBHelper.Inst().SendADBCommand(str);
            Thread.sleep(2000);

            // 启动L1BG快速预览类型的摄像头，Cache标签
            JsonConfig cfg = new JsonConfig(AppDirs.dataDir + "L1.json");
            // CameraID in L1.json marks an earlier camera adaptation. If it exists and login has
            // already finished, l1bg starts now in "Cache" mode; otherwise it starts after login
            // further down.
            cfg.loadFromFile();
            boolean bgStarted = false;
            String CID = cfg.getValue("CameraID");
            if (loggedIn && CID != null && CID.length() > 0) {
                XLog.tag(tag).i("Start L1bg type 0");
                ADBHelper.Inst().SendADBCommand("killall l1bg");
                Thread.sleep(500);
                str = buildCommand(basePath, "l1bg", "velsavo.com.echo.RunAVMCameraThread", "Cache", sessionId);
                ADBHelper.Inst().SendADBCommand(str);
                bgStarted = true;
            }

            // 连接Echo
            int cnt;
            // Up to 10 Connect attempts, with no sleep between them. Within that range only cnt 5
            // passes the relaunch test, so l1echo is launched once more with "Main_5".
            for (cnt = 0; cnt < 10 && !L1EchoControl.Inst().Connect(); cnt++) {
                if (cnt >= 5 && (cnt % 5) == 0) {
                    // 重新启动Echo
                    str = buildCommand(basePath, "l1echo", "velsavo.com.echo.Echo", "Main_" + cnt, "");
                    ADBHelper.Inst().SendADBCommand(str);
                    XLog.tag(tag).i("Cannot start echo,restart : " + cnt);
                }
            }
            if (!L1EchoControl.Inst().IsConnected()) {
                // 无法连接Echo
                toast("初始化失败，请允许ADB授权，或者重新打开APP");
                return;
            }

            // Echo版本检测
            int ver = L1EchoControl.Inst().GetVer();
            // An older companion is disconnected, uninstalled, reinstalled from the raw resource
            // and relaunched in "Update" mode. After up to 10 reconnect attempts, the version is
            // checked a second time, and a version still below 10025 stops the sequence. A failed
            // reconnect here returns without a toast.
            if (ver < 10025) {
                L1EchoControl.Inst().Disconnect();
                toast("正在升级");
                ADBHelper.Inst().SendCommandAndGetResult("pm uninstall velsavo.com.echo");
                installEcho();

                ADBHelper.Inst().SendADBCommand("killall l1echo");
                Thread.sleep(500);
                str = buildCommand(basePath, "l1echo", "velsavo.com.echo.Echo", "Update", "");
                ADBHelper.Inst().SendADBCommand(str);
                Thread.sleep(2000);
                for (cnt = 0; cnt < 10 && !L1EchoControl.Inst().Connect(); cnt++) {
                }
                if (!L1EchoControl.Inst().IsConnected()) {
                    // 无法连接Echo
                    return;
                }

                // 二次检测
                ver = L1EchoControl.Inst().GetVer();
                if (ver < 10025) {
                    toast("升级失败！请尝试完全卸载后重装");
                    return;
                }
            }

            // When l1bg did not start early, any running l1bg is killed and login is awaited for
            // at most 20 × 500 ms = 10 s. The toast is shown only on the first pass.
            if (!bgStarted) {
                Thread.sleep(100);
                ADBHelper.Inst().SendADBCommand("killall l1bg");
                // 等待服务器登录
                cnt = 0;
                while (cnt < 20) {
                    Thread.sleep(500);
                    if (loggedIn) break;
                    if (0 == cnt) toast("正在登录服务器");
                    cnt++;
                }
                if (!loggedIn) {
                    toast("无法登录服务器");
                    return;
                }
            }

            // 登录完成，启用启动按钮
            if (prefs.getInt("FirstRun", 1) == 0) {
                // FirstRun defaults to 1, so the buttons are enabled here only from the second run
                // on. On the first run they are enabled by the final label update, which happens
                // only when getVerOk is false.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startButton.setEnabled(true);
                        findViewById(R.id.btn_SetDashboard).setEnabled(true);
                    }
                });
            }

            // 获取车型
            if (autoType.length() == 0) {
                // The model name comes from the companion only when nothing is cached. An empty
                // answer ends the sequence before the VIN upload and the l1bg start.
                autoType = String.valueOf(L1EchoControl.Inst().GetModelName());
                if (0 == autoType.length()) {
                    XLog.tag(tag).i("Get model name failed!");
                    toast("获取车型失败，请检查ADB授权");
                    return;
                } else {
                    editor.putString("Autotype", autoType);
                    editor.apply();
                }
            }
            XLog.tag(tag).i("Model name : " + autoType);

            // VIN上传
            int val = prefs.getInt("UploadVIN", 0);
            // The VIN is sent to the server once. UploadVIN stays 0 when the VIN has 5 characters
            // or fewer or the upload fails, so a later run retries.
            if (0 == val) {
                String vin = L1EchoControl.Inst().GetVIN();
                if (vin.length() > 5) {
                    if (L1Server.Inst().UploadVIN(vin)) {
                        editor.putInt("UploadVIN", 1);
                        editor.apply();
                    }
                }
            }

            // The log carries only "***" or "" in place of the session id.
            String maskedSession = sessionId.length() > 0 ? "***" : "";
            if (null == CID || CID.length() == 0) {
                toast("首次运行，开始自动适配360环视，请稍候");
                XLog.tag(tag).i("Session ID : " + maskedSession);
            } else {
                XLog.tag(tag).i("Session ID : " + maskedSession + " CID : " + CID);
            }

            // Second start path: l1bg in "Login" mode with the session id, used whenever the early
            // "Cache" start did not happen.
            if (!bgStarted) {
                // 启动L1bg,用户模式
                XLog.tag(tag).i("Start L1bg type 1");
                str = buildCommand(basePath, "l1bg", "velsavo.com.echo.RunAVMCameraThread", "Login", sessionId);
                ADBHelper.Inst().SendADBCommand(str);
            }

            // 启动debug信息抓取
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The polling loop runs only if txt_Debug exists and is visible at this
                    // moment; it then reads the "AT" value every 500 ms without end. A hidden or
                    // missing view skips straight to the final log line.
                    TextView txt = (TextView) findViewById(R.id.txt_Debug);
                    if (null != txt) {
                        if (txt.getVisibility() == View.VISIBLE) {
                            while (true) {
                                debugText = L1EchoControl.Inst().GetBYDInfoKeyValue("AT");
                                XLog.tag(tag).i("AT : " + debugText);
                                try {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            txt.setText(debugText);
                                        }
                                    });
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    XLog.tag(tag).i("Send AT error : " + e.toString());
                                    XLog.tag(tag).i(Log.getStackTraceString(e));
                                }
                            }
                        }
                    }
                    XLog.tag(tag).i("Send AT error,txtbox is null!");
                }
            }).start();

            // 弹出提示信息
            if (prefs.getInt("FirstRun", 1) == 1) {
                // First run only. When the version string contains "Di5.0", the thread waits up to
                // 100 × 100 ms = 10 s for AVM_0.jpg, then opens the channel order dialog whether
                // or not the file appeared. Otherwise it shows a dialog whose button opens another
                // package's whitelist screen by explicit component. FirstRun is then cleared, so
                // neither appears again.
                if (dilinkVer.contains("Di5.0")) {
                    // 5.0车机，设置图像顺序
                    XLog.tag(tag).i("5.0 Set Order");
                    File f = new File(CalibrationActivity.calibrationDir, "AVM_0.jpg");
                    cnt = 0;
                    while (cnt < 100 && !f.exists()) {
                        cnt++;
                        Thread.sleep(100);
                    }
                    toast("5.0车机首次运行，需要手动适配图像");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ChannelOrderDialog(MainActivity.this, orderCallback).show();
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("极速模式");
                            builder.setMessage("请将L1Mini添加到白名单中，否则无法后台运行");
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        Intent intent = new Intent();
                                        // An explicit component in another package; if it is
                                        // absent, startActivity throws and the error is only
                                        // logged.
                                        ComponentName comp = new ComponentName("com.byd.rapidmode", "com.byd.rapidmode.RapidModeActivity");
                                        intent.setComponent(comp);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        XLog.tag(tag).i("Jump to rapidmode error : " + e.toString());
                                        XLog.tag(tag).i(Log.getStackTraceString(e));
                                    }
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                }
                editor.putInt("FirstRun", 0);
                editor.apply();
            }


            // UI更新
            final String t = autoType + "  " + dilinkVer;
            if (!getVerOk) {
                if (null != txt) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            txt.setText("车型：" + t);
                            startButton.setEnabled(true);
                            findViewById(R.id.btn_SetDashboard).setEnabled(true);
                        }
                    });
                }
            }
            // l1bg was started earlier in this method; StartReceiveYUVThread begins receiving from
            // it.
            XLog.tag(tag).i("Start connect to L1bg");
            // 连接L1bg
            L1BGControl.getInst().StartReceiveYUVThread();
            // 初始化完成，记录版本号
            editor.putInt("InitVer", 10025);
            // InitVer records the version that completed a full initialization. initDone is
            // static, so a recreated activity in the same process skips initThread.
            editor.apply();
            initDone = true;
        } catch (Exception e) {
            // Any exception aborts the remaining steps and leaves initDone false.
            e.printStackTrace();
            XLog.tag(tag).i("Init thread faied : " + e.toString());
            XLog.tag(tag).i(Log.getStackTraceString(e));
        }
    }

    /**
     * Static, so it survives activity recreation. createMainPage skips initThread and
     * loginToServer when it is set, and the exit button kills the processes only when it is set.
     */
    static boolean initDone = false;

    // 设置项目改变的时候
    void onSettingChanged(String key) {
        // Shows the touched option's help text and adjusts the right pane. It then re-saves the
        // option's current stored value so that saveSetting refreshes the example image. Ignored
        // until uiReady.
        if (!uiReady) return;

        if (key.equals("FCP")) {
            functionIntro.setText("当前车启动时，将会发出声音提醒。此功能消耗较低算力");
        } else if (key.equals("BSD_ShowCondition")) {
            functionIntro.setText("当侧面有车辆时，将会显示侧面画面。此功能会调用AI算法进行车辆识别，将会消耗部分车机算力，可能略微影响车机流畅度");
        } else if (key.equals("BSDWarnning")) {
            functionIntro.setText("当侧面有车辆时，打转向灯将会发出声音提醒，防止发生碰撞。此功能会调用AI算法进行车辆识别，将会消耗部分车机算力，可能略微影响车机流畅度");
        } else if (key.equals("TurningAssist")) {
            functionIntro.setText("车速低于15时，打开转向灯，将会根据设置，显示前方的图像。在停车场、窄路等场景避免撞上前方物体，消耗算力很低");
        } else if (key.equals("LaneChangeAssist")) {
            functionIntro.setText("车速高于15时，打开转向灯或者转动方向盘，将会根据设置，显示后方的图像。在行车时变道时防止撞到后方车辆，消耗算力很低");
        } else if (key.equals("Deepbrake")) {
            functionIntro.setText("深踩刹车时，自动显示后方所有图像。在高速急刹车时，可帮助观察后方是否有大货车，避免追尾");
        } else if (key.equals("ReverseGearShow")) {
            functionIntro.setText("倒挡时，在仪表盘上显示后方所有图像，仅在仪表盘模式生效");
        } else if (key.equals("SWSync")) {
            functionIntro.setText("转动方向盘时，显示后方图像。显示的区域可在【高速转向辅助】中设置");
            // addView runs only when the pane is not already a child of rightLayout, since adding
            // a view that already has a parent throws IllegalStateException.
            if (swaLayout.getParent() != rightLayout) {
                swaLayout.setVisibility(View.VISIBLE);
                rightLayout.addView(swaLayout);
                imgIntro.setVisibility(View.INVISIBLE);
            }
            updateSettingLayout(key);
            // SWSync reads its value with default 0 and returns early, because the shared tail
            // below would use default 1 for it.
            int val = prefs.getInt(key, 0);
            saveSetting(key, val);
            return;
        } else if (key.equals("BootSetting")) {
            functionIntro.setText("设置自动重启，如果您开机有较多软件要开启，可以将启动时间延后，避免集中抢占CPU资源");
        } else {
            updateSettingLayout(key);
            // Keys not listed above get no help text and are re-saved with default 1.
            int val = prefs.getInt(key, 1);
            saveSetting(key, val);
            return;
        }

        updateSettingLayout(key);
        // Keys starting with "BSD" default to 0 and the rest to 1, so "BSDWarnning" reads 0 and
        // "Deepbrake" reads 1 when nothing is stored.
        int val = prefs.getInt(key, key.startsWith("BSD") ? 0 : 1);
        saveSetting(key, val);
    }

    void saveSetting(String key, int val) {
        // Updates the example image and caption for the chosen value, persists the value, then
        // asks one live consumer to reload: the ADAS service if it exists, otherwise the
        // Dashboard. A value without a matching case keeps the current image but is still saved.
        // Ignored until uiReady, so nothing is written while the tabs are being restored.
        if (!uiReady) return;
        if (key.equals("FCP")) {
        } else if (key.equals("BSD_ShowCondition")) {
            if (val == 0) {
                imgIntro.setImageDrawable(null);
                imgIntroText.setText("后方来车时，仅在UI界面上有提示，不会显示图像\n" + "同时关闭[后方来车自动显示图像]和[后方来车的声音报警]两个功能，可以完全关闭AI识别算法，几乎不占用车机CPU资源");
            } else if (val == 1) {
                imgIntro.setImageResource(R.drawable.bsd_show_condition);
                imgIntroText.setText("后方来车时，悬浮窗上会显示，同时弹出对应方向的图像");
            }
        } else if (key.equals("BSDWarnning")) {
            if (val == 0) {
                imgIntro.setImageDrawable(null);
                imgIntroText.setText("同时关闭[后方来车自动显示图像]和[后方来车的声音报警]两个功能，可以完全关闭AI识别算法，几乎不占用车机CPU资源");
            } else {
                imgIntro.setImageDrawable(null);
                imgIntroText.setText("如果在打转向灯时后方有车，将会发出声音提醒");
            }
        } else if (key.equals("TurningAssist")) {
            if (val == 0) {
                imgIntro.setImageDrawable(null);
                imgIntroText.setText("");
            } else if (val == 1) {
                imgIntro.setImageResource(R.drawable.ta_front);
                imgIntroText.setText("仅显示正前方摄像头图像，可以看到小孩、石头等低矮物体");
            } else if (val == 2) {
                imgIntro.setImageResource(R.drawable.ta_side);
                imgIntroText.setText("显示转向侧图像，可以看到轮子前方的情况，防止剐蹭");
            } else if (val == 3) {
                imgIntro.setImageResource(R.drawable.ta_front_side);
                imgIntroText.setText("同时显示正前方和转向侧图像");
            }
        } else if (key.equals("LaneChangeAssist")) {
            if (val == 0) {
                imgIntro.setImageDrawable(null);
                imgIntroText.setText("");
            } else if (val == 1) {
                imgIntro.setImageResource(R.drawable.lc_side);
                imgIntroText.setText("显示转向侧图像，可以看到后视镜盲区");
            } else if (val == 2) {
                imgIntro.setImageResource(R.drawable.lc_back_side);
                imgIntroText.setText("同时显示正后方和转向侧图像，可以看到后视镜盲区");
            }
        } else if (key.equals("Deepbrake")) {
            imgIntro.setImageDrawable(null);
            imgIntroText.setText("");
        } else if (key.equals("ReverseGearShow")) {
            imgIntro.setImageDrawable(null);
            imgIntroText.setText("");
        } else if (key.equals("SWSync")) {
            imgIntro.setImageDrawable(null);
            imgIntroText.setText("");
        } else if (key.equals("BootSetting")) {
            imgIntro.setImageDrawable(null);
            imgIntroText.setText("");
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, val);
        editor.apply();

        // 通知动态设置
        if (L1Receiver.adasService != null) {
            // When both exist, only the ADAS service is refreshed.
            XLog.tag(tag).i("ADAS service refresh settings!");
            L1Receiver.adasService.loadSettings();

        } else if (Dashboard.getInstance() != null) {
            XLog.tag(tag).i("Dashboard projection refresh settings!");
            Dashboard.getInstance().loadSettings();
        }
    }

    void createMainPage() {
        // prefs and mainHandler are created here. Every method that touches them depends on
        // createMainPage having run first.
        prefs = getSharedPreferences("L1Setting", MODE_PRIVATE);
        mainHandler = new Handler(getMainLooper());

        // 设置界面
        setContentView(R.layout.activity_main_landscape);

        scoreView = (TextView) findViewById(R.id.txt_MemberScore);

        // 权限检测
        boolean hasPermission = false;
        // From API 26 the overlay grant is read through AppOpsManager, counting MODE_ALLOWED and
        // MODE_IGNORED as granted; earlier versions use Settings.canDrawOverlays. Without the
        // grant, the overlay settings page opens, and startup continues without waiting for its
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), getPackageName());
            hasPermission = appOpsManager != null && (mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_IGNORED);
        } else {
            hasPermission = Settings.canDrawOverlays(this);
        }
        if (!hasPermission) {
            Toast.makeText(this, "请允许悬浮窗权限", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));

            // 使用startActivityForResult以便能够接收权限请求的结果
            startActivityForResult(intent, 10002);
        }

        // Static back-reference through which L1Receiver reaches this activity.
        L1Receiver.mainActivity = this;


        // 测试模式
        File file = new File(Environment.getExternalStorageDirectory(), "phone_test.txt");
        // Test mode builds the UI only, then after 5 s downloads an APK from a fixed URL to
        // external storage. It returns without the socket receiver, initialization or login, and
        // download errors are ignored.
        if (file.exists()) {
            // GUI初始化
            try {
                setupAllUi();
            } catch (Exception e) {
                XLog.tag(tag).i("Setup all UIs error : " + e.toString());
                XLog.tag(tag).i(Log.getStackTraceString(e));
            }

            testMode = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);

                        L1Server.Inst().DownloadCOS("https://downloads.example/app/latest.apk",
                                Environment.getExternalStorageDirectory().getAbsolutePath() + "/L1Mini.apk");
                    } catch (Exception e) {
                    }
                }
            }).start();

            return;
        }


        // 启动Socket服务，用于接收Echo发送的消息
        startSocketReceiver();

        // 初始化阶段
        if (!L1BootService.isBooted() && !initDone) {
            // 启动初始化子线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initThread();
                }
            }).start();

            // 登录服务器
            loginToServer();
        } else if (L1BootService.isBooted()) {
            // After boot, the boot service only receives this activity. When not booted but
            // initDone is already set, neither branch runs and the existing state is reused.
            L1BootService.setMainActivity(this);
        }

        try {
            // Runs after the workers have started. Their posted runnables, which use fields such
            // as startButton assigned in setupAllUi, queue on this same main looper, so they
            // cannot run until this call returns.
            setupAllUi();
        } catch (Exception e) {
            XLog.tag(tag).i("Setup all UIs error : " + e.toString());
            XLog.tag(tag).i(Log.getStackTraceString(e));
        }

        // On the boot path, startUp fills the labels from stored values.
        if (L1BootService.isBooted()) {
            startUp();
        }
    }


    // 根据所选项目，来决定显示哪些布局
    void updateSettingLayout(String sel) {
        // SWSync shows the threshold pane in place of the example image, and any other key hides
        // that pane again. The dashboard settings pane, if attached, is removed and hidden, so
        // selecting any option closes it.
        if (sel.equals("SWSync")) {
            swaLayout.setVisibility(View.VISIBLE);
            imgIntro.setVisibility(View.INVISIBLE);
        } else {
            swaLayout.setVisibility(View.GONE);
            imgIntro.setVisibility(View.VISIBLE);
        }

        if (dashboardSettingLayout.getParent() == rightLayout) {
            imgIntro.setVisibility(View.VISIBLE);
            rightLayout.removeView(dashboardSettingLayout);
            dashboardSettingLayout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Pushes two stored values to the companion on a worker thread. Deepbrake values 1 to 4 map to
     * "40", "50", "60" and "70" (value 3 sends "60"); 0 or any other value sends nothing.
     * SWAThreshold, default 15, is sent as decimal text.
     */
    void sendSettings() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 把设置同步到Echo
                int val = prefs.getInt("Deepbrake", 1);
                if (val == 1) {
                    L1EchoControl.Inst().SendSetting("Deepbrake", "40");
                } else if (val == 2) {
                    L1EchoControl.Inst().SendSetting("Deepbrake", "50");
                } else if (val == 3) {
                    L1EchoControl.Inst().SendSetting("Deepbrake", "60");
                } else if (val == 4) {
                    L1EchoControl.Inst().SendSetting("Deepbrake", "70");
                }

                int i = prefs.getInt("SWAThreshold", 15);
                L1EchoControl.Inst().SendSetting("SWAThreshold", String.valueOf(i));
            }
        }).start();
    }

    boolean installApk(String name) {
        // Starts the system installer for the APK at name. It returns true once the intent is
        // started, not when installation completes; a missing file returns false.
        File file = new File(name);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //7.0以上
                //需要添加这个标志，才能让其他apk调起安装apk的界面
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //参数1 上下文, 参数2 在AndroidManifest中的android:authorities值, 参数3  共享的文件
                Uri apkUri = FileProvider.getUriForFile(appContext, "velsavo.com.l1mini.provider", file);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
            return true;
        }
        XLog.tag(tag).d("文件不存在" + name);
        return false;
    }


    void startSocketReceiver() {
        // Started at most once; Start runs on its own thread, and a negative result is logged and
        // ends the setup.
        if (L1SocketReceiver.Inst().IsInit()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (L1SocketReceiver.Inst().Start() < 0) {
                        XLog.tag(tag).i("L1SocketReceiver init failed!");
                        return;
                    }
                    L1SocketReceiver.Inst().RegisterHandler(new L1SocketReceiver.MessageHandler() {
                        @Override
                        public int handleMessage(Socket clientSocket, byte[] msgType, int msgNum, byte[] msgValue, int msgValueLength) {
                            // Only Toast-type messages are handled, and every message returns 0.
                            if (msgNum == L1SocketReceiver.MessageType.Toast.ordinal()) {
                                // Decodes the whole msgValue array with the default charset;
                                // msgValueLength is not applied.
                                String msg = new String(msgValue);
                                if (msg.startsWith("CID:")) {
                                    String cid = msg.substring(4);
                                    XLog.tag(tag).i("Auto test CID ret : " + cid);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // "CID:n" stores n + 1 under the preference CameraID, so
                                    // "CID:2" stores 3. This preference entry is separate from the
                                    // CameraID that initThread reads from L1.json.
                                    editor.putInt("CameraID", Integer.valueOf(cid) + 1);
                                    editor.apply();
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(appContext, "适配360环视成功", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    XLog.tag(tag).i("L1SocketReceiver get toast : " + msg);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            return 0;
                        }
                    });
                    XLog.tag(tag).i("L1SocketReceiver init success!");
                } catch (Exception e) {
                    e.printStackTrace();
                    XLog.tag(tag).i("StartSocketReceiver error : " + e.toString());
                    XLog.tag(tag).i(Log.getStackTraceString(e));
                }
            }
        }).start();
    }

    // 显示收到的提示消息，CID消息则保存摄像头ID
    public void onToast(String msg) {
        // Same CID handling as the socket handler. Other messages are shown directly when already
        // on the main thread and posted otherwise, because a Toast needs a looper thread.
        try {
            if (msg.startsWith("CID:")) {
                String cid = msg.substring(4);
                XLog.tag(tag).i("Auto test CID ret : " + cid);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("CameraID", Integer.valueOf(cid) + 1);
                editor.apply();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, "适配360环视成功", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            XLog.tag(tag).i("OnToast error : " + e);
            XLog.tag(tag).i(Log.getStackTraceString(e));
        }
    }


    void setupAllUi() {
        // Builds and binds every main-page view once; later calls return at once.
        if (uiInitialized) {
            XLog.tag(tag).i("Already set all UI!");
            return;
        }

        functionIntro = (TextView) findViewById(R.id.txt_Function_Introduce);
        imgIntroText = (TextView) findViewById(R.id.txt_Img_Introduce);
        imgIntro = (ImageView) findViewById(R.id.img_Function_Introduce);
        imgIntro.setImageResource(R.drawable.main_help);
        radioIvi = (RadioButton) findViewById(R.id.radioIVI);
        radioDashboard = (RadioButton) findViewById(R.id.radioDashboard);
        viewTypeGroup = (RadioGroup) findViewById(R.id.radioGroup_ViewType);
        leftLayout = (RelativeLayout) findViewById(R.id.layout_main_left);
        rightLayout = (RelativeLayout) findViewById(R.id.layout_main_right);
        startLayout = (RelativeLayout) findViewById(R.id.layout_Start);
        startButton = (Button) findViewById(R.id.btn_Start);

        LayoutInflater inflater = LayoutInflater.from(this);

        // 投射仪功能的设置
        dashboardLayout = (RelativeLayout) findViewById(R.id.layout_Dashboard);
        if (null != dashboardLayout) {
            // DashboardShow defaults to 2, so a fresh install checks only the middle box. The mask
            // bits match saveDashboardShow: 1 left, 2 middle, 4 right.
            int val = prefs.getInt("DashboardShow", 2);
            CheckBox cb = (CheckBox) dashboardLayout.findViewById(R.id.checkbox_dashboard_left);
            if ((val & 1) > 0) cb.setChecked(true);
            else cb.setChecked(false);

            cb = (CheckBox) dashboardLayout.findViewById(R.id.checkbox_dashboard_middle);
            if ((val & 2) > 0) cb.setChecked(true);
            else cb.setChecked(false);

            cb = (CheckBox) dashboardLayout.findViewById(R.id.checkbox_dashboard_right);
            if ((val & 4) > 0) cb.setChecked(true);
            else cb.setChecked(false);
            dashboardLayout.setVisibility(View.GONE);
        }

        // 投射仪位置和大小调整
        dashboardSettingLayout = (RelativeLayout) inflater.inflate(R.layout.setting_main_dashboard_layout, rightLayout, false);
        // Inflated with rightLayout as root but not attached, so it receives
        // RelativeLayout.LayoutParams, which setBelow's cast needs. It joins rightLayout only when
        // the dashboard button adds it.
        if (null != dashboardSettingLayout) {
            dashboardSettingLayout.setVisibility(View.INVISIBLE);
            // This repositions dashboardLayout, the activity's own view, under the caption, not
            // the pane just inflated.
            setBelow(dashboardLayout, R.id.txt_Img_Introduce);
            SeekBar sb = (SeekBar) dashboardSettingLayout.findViewById(R.id.SB_dashboard_Y);
            // DashboardY defaults to 40. It is saved only when the finger lifts and then applied
            // to a running Dashboard; progress during a drag is not stored.
            sb.setProgress(prefs.getInt("DashboardY", 40));
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    XLog.tag(tag).i("Dashboard Y : " + progress);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("DashboardY", progress);
                    editor.apply();

                    if (null == Dashboard.getInstance())
                        return;
                    Dashboard.getInstance().setDashboardY(progress);
                }
            });
            sb = (SeekBar) dashboardSettingLayout.findViewById(R.id.SB_dashboard_resize);
            // DashboardResize defaults to 100 and is handled the same way as the Y slider.
            sb.setProgress(prefs.getInt("DashboardResize", 100));
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    XLog.tag(tag).i("Dashboard Resize : " + progress);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("DashboardResize", progress);
                    editor.apply();

                    if (null == Dashboard.getInstance())
                        return;
                    Dashboard.getInstance().resize(progress);
                }
            });

            CheckBox cb = (CheckBox) dashboardSettingLayout.findViewById(R.id.checkbox_dashboard_sr);
            View txt = dashboardSettingLayout.findViewById(R.id.txt_dashboard_sr);
            View img = dashboardSettingLayout.findViewById(R.id.img_dashboard_sr);

            // The listener is attached before the initial setChecked below, so restoring a stored
            // 1 fires it and writes the same value again. A stored 0 leaves the box unchecked and
            // fires nothing, which is why both branches set visibility explicitly.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (b) {
                        editor.putInt("DashboardSR", 1);
                        txt.setVisibility(View.VISIBLE);
                        img.setVisibility(View.VISIBLE);
                    } else {
                        editor.putInt("DashboardSR", 0);
                        txt.setVisibility(View.INVISIBLE);
                        img.setVisibility(View.INVISIBLE);
                    }
                    editor.apply();
                }
            });

            if (prefs.getInt("DashboardSR", 0) > 0) {
                cb.setChecked(true);
                txt.setVisibility(View.VISIBLE);
                img.setVisibility(View.VISIBLE);
            } else {
                cb.setChecked(false);
                txt.setVisibility(View.INVISIBLE);
                img.setVisibility(View.INVISIBLE);
            }
        }

        // 转向辅助
        swaLayout = (RelativeLayout) inflater.inflate(R.layout.setting_main_swa, rightLayout, false);
        // Inflated detached, like the dashboard pane; onSettingChanged adds it to rightLayout when
        // SWSync is touched.
        if (null != swaLayout) {
            swaLayout.setVisibility(View.GONE);
            setBelow(swaLayout, R.id.txt_Img_Introduce);
            SeekBar sb = (SeekBar) swaLayout.findViewById(R.id.SB_SWAThreshold);
            // setProgress runs before the listener exists, so the threshold caption stays unfilled
            // until the first change.
            sb.setProgress(prefs.getInt("SWAThreshold", 15));
            TextView v = (TextView) swaLayout.findViewById(R.id.txt_SWAThreshold);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    v.setText("偏转大于" + progress + "度时，触发转向联动");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The new threshold is stored and sent to the companion immediately, on the
                    // main thread.
                    int progress = seekBar.getProgress();
                    XLog.tag(tag).i("SWAThreshold : " + progress);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("SWAThreshold", progress);
                    editor.apply();
                    L1EchoControl.Inst().SendSetting("SWAThreshold", String.valueOf(progress));
                }
            });
        }

        // Tab初始化
        setupSettingTabs(inflater);

        // 仪表盘投屏
        Button btn = (Button) findViewById(R.id.btn_SetDashboard);
        if (null != btn) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap attaches the position and size pane to the right side and
                    // clears the help texts. The first tap in this activity also saves the view
                    // mask, launches Dashboard on display 1 through ADB and disables the start
                    // button; later taps only show the pane.
                    if (dashboardSettingLayout.getParent() != rightLayout) {
                        imgIntro.setImageDrawable(null);
                        imgIntroText.setText("");
                        imgIntro.setVisibility(View.INVISIBLE);
                        functionIntro.setText("");
                        rightLayout.addView(dashboardSettingLayout);
                        dashboardSettingLayout.setVisibility(View.VISIBLE);
                    }

                    if (!dashboardStarted) {
                        saveDashboardShow();
                        ADBHelper.Inst().SendADBCommand("am start-activity -W --display 1 velsavo.com.l1mini/velsavo.com.l1mini.Dashboard");
                        dashboardStarted = true;
                        startButton.setEnabled(false);
                    }
                }
            });
        }

        // 工作模式
        if (null != viewTypeGroup) {
            // 设置RadioGroup的单选事件监听器
            viewTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Until dashboardLayout exists, the mode change is ignored and WorkMode is not
                    // saved.
                    if (null == dashboardLayout) return;
                    // 根据选中的RadioButton更新界面布局
                    updateModeViews(checkedId);

                    // 保存设置到SharedPreferences
                    SharedPreferences.Editor editor = prefs.edit();
                    if (R.id.radioIVI == checkedId) {
                        editor.putInt("WorkMode", 0);
                    } else if (R.id.radioDashboard == checkedId) {
                        editor.putInt("WorkMode", 1);
                    }
                    editor.apply();
                }
            });

            // 根据保存的WorkMode设置初始选中的RadioButton
            int workMode = prefs.getInt("WorkMode", 0);
            // check() fires the listener only when the selection changes. updateModeViews is
            // therefore also called directly, so the views are set even when the stored mode is
            // already checked.
            if (workMode == 1) {
                viewTypeGroup.check(R.id.radioDashboard);
                updateModeViews(R.id.radioDashboard);

            } else {
                viewTypeGroup.check(R.id.radioIVI);
                updateModeViews(R.id.radioIVI);
            }
        }

        // 启动
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // score is -1 until known, so starting is refused until a score of at least 5
                    // has arrived.
                    if (score < 5) {
                        Toast.makeText(appContext, "积分不够，无法启动！", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The stored Deepbrake and threshold values are pushed before either mode
                    // starts.
                    sendSettings();
                    if (radioIvi.isChecked()) {
                        XLog.tag(tag).i("Start IVI mode");

                        // 启动ADAS服务
                        startService(new Intent(MainActivity.this, L1ADASService.class));
                    } else {
                        // In dashboard mode, a second start is refused once dashboardStarted is
                        // set, including when btn_SetDashboard set it.
                        if (dashboardStarted) {
                            Toast.makeText(appContext, "已经启动仪表盘投屏", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        XLog.tag(tag).i("Start dashboard mode");

                        // 保存投影的画面设置
                        saveDashboardShow();
                        // Display id is 1, or -1 above API 30 (API 31 gives -1). Only the "Di5.0"
                        // command uses it, together with -S and windowing mode 5; the other
                        // command always targets display 1.
                        int did = 1;
                        if (Build.VERSION.SDK_INT > 30) {
                            did = -1;
                        }
                        XLog.tag(tag).i("display id : " + did);
                        String cmd = "";
                        if (dilinkVer.contains("Di5.0")) {
                            cmd = "am start-activity -S -W --windowingMode 5 --display " + did + " velsavo.com.l1mini/velsavo.com.l1mini.Dashboard";
                        } else {
                            cmd = "am start-activity -W --display 1 velsavo.com.l1mini/velsavo.com.l1mini.Dashboard";
                        }
                        ADBHelper.Inst().SendADBCommand(cmd);
                        dashboardStarted = true;
                    }

                    startButton.setEnabled(false);
                    // After a start, the button is disabled and the task moves to the background.
                    // moveTaskToBack(false) acts only when this is the task's root activity.
                    moveTaskToBack(false);  // 把当前Activity移到后台
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 退出
        btn = (Button) findViewById(R.id.btn_Exit);
        // Exit kills l1bg, and also l1echo when BootSetting is 0, but only after initDone is set.
        // The 500 ms sleeps run on the main thread. The process then ends with System.exit(1).
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (initDone) {
                    try {
                        ADBHelper.Inst().SendADBCommand("killall l1bg");
                        Thread.sleep(500);
                        if (prefs.getInt("BootSetting", 1) == 0) {
                            // BootSetting为0时，连Echo一起结束
                            ADBHelper.Inst().SendADBCommand("killall l1echo");
                            Thread.sleep(500);
                        }
                    } catch (Exception ignored) {
                    }
                }

                // An edit with no changes, so this apply writes nothing new.
                prefs.edit().apply();
                finish();
                System.exit(1);
            }
        });

        uiInitialized = true;
    }

    void toast(String msg) {
        // Every message is logged, then shown directly on the main thread or posted from any other
        // thread.
        XLog.tag(tag).i("Toast str : " + msg);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    void queryNewVersion() {
        // The button stays disabled unless a newer version is found; then it is relabeled with the
        // download text and re-enabled.
        checkVersionButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UpdateRet ret = L1Server.Inst().QueryUpdateInfo();
                    if (ret != null && ret.getStrVersion() != null) {
                        // The server's version string is parsed as an integer and compared with
                        // 10025: "10026" counts as newer, while "10025" or lower counts as
                        // current. A non-numeric string throws and is only logged.
                        if (10025 >= Integer.valueOf(ret.getStrVersion())) {
                            toast("已经是最新版本");
                            return;
                        }
                        toast("检查到新版");
                        String info = String.format("最新版本 ： %s  大小：%s\r\n\r\n%s",
                                ret.getStrVersion(), ret.getSize(), ret.getInfo());
                        // info is built on the worker thread and posted, since changelogView and
                        // checkVersionButton are views.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                changelogView.setText(info);
                                checkVersionButton.setText("下载新版本");
                                checkVersionButton.setEnabled(true);
                            }
                        });
                        return;
                    }
                    toast("无法连接服务器，请稍候再试");
                } catch (Exception e) {
                    XLog.tag(tag).i("QueryNewVersion error : " + e.toString());
                    XLog.tag(tag).i(Log.getStackTraceString(e));
                }
            }
        }).start();
    }

    void downloadUpdate() {
        // Queries the server again for the version and URL. It downloads to dataDir as
        // "L1Mini_<version>.apk" unless that file already exists, waits 3 s, verifies the
        // signature and starts the installer. The button is re-enabled on every failure path.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UpdateRet ret = L1Server.Inst().QueryUpdateInfo();
                    String apkPath = AppDirs.dataDir + "L1Mini_" + ret.getStrVersion() + ".apk";
                    File file = new File(apkPath);
                    boolean downloaded = false;
                    // With &&, DownloadCOS runs only when the file is absent, so a file from an
                    // earlier download is reused without downloading again.
                    if (!file.exists() && !(downloaded = L1Server.Inst().DownloadCOS(ret.getURL(), apkPath))) {
                        toast("下载失败，请稍候重试");
                    } else {
                        Thread.sleep(3000);
                        // A package that is not this app with the same signature is deleted before
                        // any install attempt.
                        if (!isOwnSignedApk(apkPath)) {
                            XLog.tag(tag).i("Update package signature mismatch : " + apkPath);
                            file.delete();
                            toast("安装失败");
                            downloaded = false;
                        } else if (!installApk(apkPath)) {
                            toast("安装失败");
                            downloaded = false;
                        }
                    }
                    if (!downloaded) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkVersionButton.setEnabled(true);
                            }
                        });
                        return;
                    }
                    toast("安装成功");
                } catch (Exception e) {
                    XLog.tag(tag).i("CheckUpdate error : " + e.toString());
                    XLog.tag(tag).i(Log.getStackTraceString(e));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkVersionButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    // 安装包必须是本应用，且与当前安装的版本使用相同签名
    private boolean isOwnSignedApk(String path) {
        // Accepts the file only if it parses as a package with this app's package name and carries
        // at least one signature. Its signature array must also equal the installed app's, element
        // by element. Any exception counts as a mismatch.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, own.signatures);
        } catch (Exception e) {
            XLog.tag(tag).i("Check apk signature error : " + e.toString());
            return false;
        }
    }

    // 使用当天缓存的会话登录
    boolean loginByCache() {
        // Accepts the cached "Session" value only if it was issued today. The format is
        // "<id>;<score>", where the id splits into exactly three '_' fields and the second field
        // starts with today's yyyyMMdd. Example: "a_<today>123456_c;12" sets score to 12 and
        // sessionId to the id. A short second field, a non-numeric score or any other exception
        // returns false.
        try {
            String session = prefs.getString("Session", "");
            if (session.length() < 16) {
                return false;
            }
            String[] parts = session.split(";");
            if (parts.length == 2 && parts[0].length() >= 16) {
                if (parts[1].length() == 0) {
                    return false;
                }
                String[] fields = parts[0].split("_");
                if (fields.length != 3) {
                    return false;
                }
                String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
                if (!fields[1].substring(0, 8).equals(today)) {
                    return false;
                }
                // The score is parsed before either field is assigned, so a parse failure changes
                // neither score nor sessionId.
                score = Integer.valueOf(parts[1]);
                sessionId = parts[0];
                return true;
            }
            return false;
        } catch (Exception e) {
            XLog.tag(tag).i("lbc error : " + e.toString());
            XLog.tag(tag).i(Log.getStackTraceString(e));
            return false;
        }
    }

    void loginToServer() {
        // Runs on its own thread. It resolves the device code, which may block until the companion
        // answers, then tries the cached session. Failing that, it logs in and stores
        // "<sessionId>;<score>" for loginByCache. loggedIn is set only at the end of either path,
        // after the labels are posted, and initThread waits on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    androidId = getAndroidId();
                    // Without a device code, login ends without setting loggedIn, so initThread's
                    // 10 s wait ends in its login-failure toast.
                    if (androidId.length() < 5) {
                        return;
                    }
                    TextView idView = (TextView) findViewById(R.id.txt_AndroidID);
                    if (loginByCache()) {
                        Thread.sleep(500);
                        XLog.tag(tag).i("Login by cache");
                        loggedIn = true;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                scoreView.setText(String.format("%d", score));
                                if (idView != null) {
                                    idView.setText("车机码：" + androidId);
                                }
                            }
                        });
                        return;
                    }
                    // A stale or unreadable cache is cleared before a fresh login.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Session", "");
                    editor.apply();
                    XLog.tag(tag).i("Login by cache failed!");
                    // A failed login or missing user info returns silently, leaving loggedIn
                    // false.
                    if (!L1Server.Inst().Login(androidId)) {
                        return;
                    }
                    L1WebUserInfo info = L1Server.Inst().GetUSerInfo();
                    if (info == null) {
                        return;
                    }
                    XLog.tag(tag).i("server time : " + info.getServerDatetime());
                    sessionId = info.getSessionID();
                    score = info.getScore();
                    // Stored in exactly the form loginByCache parses back.
                    String session = sessionId + ";" + score;
                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.putString("Session", session);
                    editor2.apply();
                    Thread.sleep(500);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scoreView.setText(String.format("%d", info.getScore()));
                            if (idView != null) {
                                idView.setText("车机码：" + androidId);
                            }
                        }
                    });
                    loggedIn = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    XLog.tag(tag).i("Login error : " + e.toString());
                    XLog.tag(tag).i(Log.getStackTraceString(e));
                }
            }
        }).start();
    }

    public String getAndroidId() {
        // Returns the device code from a VIN: a fixed VIN in test mode, the stored VIN when
        // present, or otherwise one read from the companion and saved. The code is the MD5 hex of
        // the VIN, characters 8 to 23, upper-cased. A fresh VIN of 5 characters or fewer gives a
        // toast and "".
        String vin;
        if (testMode) {
            vin = "LC0CD4C47L1019284";
        } else {
            vin = prefs.getString("VIN", "");
            if (vin.length() == 0) {
                while (true) {
                    try {
                        // Blocks this thread, checking once a second, until the companion is
                        // connected. An interrupted sleep restarts the wait through the outer
                        // loop, which otherwise runs only once.
                        while (!L1EchoControl.Inst().IsConnected()) {
                            Thread.sleep(1000);
                            XLog.tag(tag).i("Wait for echo...");
                        }
                    } catch (Exception e) {
                        continue;
                    }
                    vin = L1EchoControl.Inst().GetVIN();
                    if (vin.length() > 5) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("VIN", vin);
                        editor.apply();
                        XLog.tag(tag).i("Save VIN : " + vin);
                        return FileUtil.md5(vin).substring(8, 24).toUpperCase();
                    }
                    XLog.tag(tag).i("Get VIN error : " + vin);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, "无法获取车机识别码", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return "";
                }
            }
            XLog.tag(tag).i("Get VIN from configs : " + vin);
        }
        return FileUtil.md5(vin).substring(8, 24).toUpperCase();
    }


    // 从raw资源拿Echo安装包，通过ADB再安装上
    boolean installEcho() {
        // Installs the bundled companion. It copies the raw resource to external storage while
        // hashing it, copies the file through ADB to /data/local/tmp and checks the copy's MD5. It
        // then installs with pm install -r, removes the temp file and reads the package path into
        // basePath. Returns true only when basePath ends up non-empty, and every failure deletes
        // the external copy.
        try {
            InputStream open = getResources().openRawResource(R.raw.echo);
            File file = new File(Environment.getExternalStorageDirectory(), "app_b.apk");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int i;
            byte[] buff = new byte[1024];
            // The digest is computed from exactly the bytes written to the file.
            while ((i = open.read(buff)) > 0) {
                fileOutputStream.write(buff, 0, i);
                md5.update(buff, 0, i);
            }
            open.close();
            fileOutputStream.close();

            String str = "cp " + file.getAbsolutePath() + " /data/local/tmp/app_b.apk";
            ADBHelper.Inst().Init(appContext);  // 这里强制一下，避免没权限
            ADBHelper.Inst().SendADBCommand(str);
            Thread.sleep(500);
            // 外部存储上的文件可能被别的应用替换，安装前核对拷贝后的文件
            str = ADBHelper.Inst().SendCommandAndGetResult("md5sum /data/local/tmp/app_b.apk");
            // md5sum prints the digest followed by the path, so the expected hex must be a prefix
            // of its output.
            if (!str.startsWith(FileUtil.toHex(md5.digest()))) {
                file.delete();
                XLog.tag(tag).i("install failed, md5 mismatch : " + str);
                return false;
            }
            // Only an exact "Success" reply counts; any other output fails the install.
            str = ADBHelper.Inst().SendCommandAndGetResult("pm install -r /data/local/tmp/app_b.apk", 10000, 1);
            if (!str.equals("Success")) {
                file.delete();
                XLog.tag(tag).i("install failed : " + str);
                return false;
            }

            // The temp copy is removed only after a successful install; on the failure paths above
            // it stays in /data/local/tmp.
            ADBHelper.Inst().SendADBCommand("rm -rf /data/local/tmp/app_b.apk");

            // 获取下base目录
            str = ADBHelper.Inst().SendCommandAndGetResult("pm path velsavo.com.echo");
            // A reply that is empty or lacks "package:" is treated as failure; otherwise
            // parseBasePath sets basePath.
            if (str.length() == 0 || !str.contains("package:")) {
                file.delete();
                XLog.tag(tag).i("get path failed : " + str);
                return false;
            }
            parseBasePath(str);
            file.delete();
        } catch (Exception e) {
            XLog.tag(tag).i("Install echo error : " + e.toString());
            XLog.tag(tag).i(Log.getStackTraceString(e));
            return false;
        }

        // Also true when parsing failed here but basePath was already set earlier.
        return basePath.length() > 0;
    }

    /**
     * Receives the channel order dialog's result. Only a 7-character result is saved as
     * ChannelOrder in L1.json. The camera process is then stopped, killed and restarted in
     * "ChannelOrder" mode with the session id, and YUV reception restarts after 2 s. Any other
     * length only shows a failure toast.
     */
    final ChannelOrderDialog.OrderCallback orderCallback = new ChannelOrderDialog.OrderCallback() {
        @Override
        public void onOrderComplete(String result) {
            if (result.length() == 7) {
                toast("设置成功，重启全景摄像头");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JsonConfig json = new JsonConfig(AppDirs.dataDir + "L1.json");
                            json.loadFromFile();
                            json.setValue("ChannelOrder", result);
                            json.saveToFile();
                            XLog.tag(tag).i("Save " + result + " to config file");

                            // Reception is stopped before the process is killed, and restarted
                            // only after the 2 s wait for the new process.
                            L1BGControl.getInst().ExitAVMThread();

                            Thread.sleep(500);

                            ADBHelper.Inst().SendADBCommand("killall l1bg");
                            Thread.sleep(500);
                            String str = buildCommand(basePath, "l1bg", "velsavo.com.echo.RunAVMCameraThread", "ChannelOrder", sessionId);
                            ADBHelper.Inst().SendADBCommand(str);

                            // 等待新的进程启动
                            Thread.sleep(2000);

                            L1BGControl.getInst().StartReceiveYUVThread();
                        } catch (Exception e) {
                            AppDirs.logError(tag, "onSetOrderComplete", e);
                        }
                    }
                }).start();
            } else {
                toast("设置图像顺序失败！");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appContext must be set before anything calls toast or Toast.makeText with it.
        appContext = getApplicationContext();
        running = true;

        // 检查并申请权限
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the code used in checkPermissions, is handled.
        if (requestCode == 1) {
            boolean allGranted = true;
            // An empty grantResults array, as when the request is interrupted, leaves allGranted
            // true.
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                onPermissionsOk();   // 继续执行正常逻辑
            } else {
                // 处理权限被拒绝的逻辑，提示用户功能受限
                showPermissionDenied();
                // Startup continues after a denial as well; only the toast differs.
                onPermissionsOk();
            }
        }
    }

    // 当Activity恢复时执行
    @Override
    protected void onResume() {
        super.onResume();

        // The launching intent is handled once. An intent without "start" returns before
        // startHandled is set, so it is checked again on each resume.
        if (startHandled) return;
        // 获取启动该Activity的Intent
        Intent intent = getIntent();
        if (null != intent) {
            if (intent.getStringExtra("start") == null) return;
            // 从Intent中获取启动源信息
            String startFrom = intent.getStringExtra("start");
            XLog.tag(tag).i("Start from : " + startFrom);
            // When started by BootActivity, the task is sent to the background 500 ms later. new
            // Handler() binds to the main looper because onResume runs there.
            if (startFrom.equals("BootActivity")) {
                // 延迟执行的Handler，在500毫秒后将Activity移到后台
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 将Activity移到后台
                        moveTaskToBack(false);
                    }
                }, 500);
            }
            startHandled = true;
        }
    }
}
