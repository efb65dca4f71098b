/*
 * Service that boots the helper processes in the background. onStartCommand sets up the context,
 * the main-thread handler and the L1Setting preferences. Unless BootSetting is 0, handleStart then
 * runs two threads side by side. One logs in from a same-day cached session or the server and
 * publishes sessionId, score and loggedIn. The other initializes ADB, restarts l1echo and connects
 * to it, waits for the login, then starts l1bg with the session id, pushes settings and opens the
 * component chosen by WorkMode.
 */
package velsavo.com.l1mini;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elvishew.xlog.XLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class L1BootService extends Service {
    Context appContext = null;
    Handler mainHandler = null;


    String loginKey = null;
    SharedPreferences settings = null;

    /**
     * Set on the first start and never cleared here, so a later start shows the warning. It is set
     * even when BootSetting then stops the boot.
     */
    public static boolean booted = false;

    /**
     * Static so the login thread can notify whichever activity registered itself; without one, the
     * notification is only logged.
     */
    static MainActivity mainActivity = null;


    public  static void setMainActivity(MainActivity instance){
        XLog.tag("L1BootService").i("SetMainActivity success!");
        mainActivity = instance;
    }

    public static boolean isBooted() {
        return booted;
    }


    String sessionId = "";
    int score = -1;
    /**
     * Written by the login thread and read by the startServices thread; volatile, so the score and
     * sessionId written before it are seen with it.
     */
    volatile boolean loggedIn = false;
    /**
     * Needs settings and mainHandler from onStartCommand. The two threads it starts meet only
     * through loggedIn, sessionId and score.
     */
    void handleStart(Intent intent, int flags, int startId) {
        AppDirs.initLogger();
        //启动类型
        if(intent!=null) {
            String strStartType = intent.getStringExtra("start");
            XLog.tag("L1BootService").i("L1BootService start type : " + strStartType);
        }

        if(booted) {
            showToast("!!!!!L1BootService twice!!!!!!");
            XLog.tag("L1BootService").i("!!!!!Start L1BootService twice!!!!");
        } else {
            XLog.tag("L1BootService").i("Start L1BootService");
        }

        booted = true;

        int nBootSetting = settings.getInt("BootSetting", 1);
        if(nBootSetting == 0) {
            XLog.tag("L1BootService").i("Stop booting because BootSetting is 0");
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                loginToServer();
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                startServices();
            }
        }).start();
    }

    //Toast提示
    void showToast(final String str) {
        XLog.tag("L1BootService").i("Toast str : " + str);


        // Toasts must be shown on the main looper, so calls from worker threads are posted to
        // mainHandler.
        if(Looper.myLooper() == Looper.getMainLooper())
            Toast.makeText(L1BootService.this.appContext, str, Toast.LENGTH_SHORT).show();
        else	{
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(L1BootService.this.appContext, str, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //返回文件路径，不含文件名
    String parseBasePath(String strAPKPath) {
        String strTmp = strAPKPath.substring(strAPKPath.indexOf(':') + 1);
        int nPos = strTmp.lastIndexOf('/') + 1;
        if(nPos < 5) {
            XLog.tag("L1BootService").i("path parse failed : " + strTmp);
            return "";
        }
        strTmp = strTmp.substring(0, nPos);

        XLog.tag("L1BootService").i("path : " + strTmp);
        return strTmp;
    }

    /**
     * loginKey is characters 8 to 23 of the VIN's md5 string, upper-cased. On server success the
     * session and score are saved as "session;score" for loginByCache. loggedIn is written after
     * sessionId and score, so the other thread sees both once it sees the flag.
     */
    void loginToServer(){
        try{
            String VIN = settings.getString("VIN","");
            if (VIN.length() < 5) {
                showToast("无法获取车机码");
                return;
            }
            String strKey = FileUtil.md5(VIN);
            loginKey = strKey.substring(8, 24).toUpperCase();

            if(loginByCache()) {
                XLog.tag("L1BootService").i("Login by cache success");
                loggedIn = true;
                return;
            }
            if(L1Server.Inst().Login(loginKey)
                    && L1Server.Inst().GetUSerInfo() != null) {

                sessionId = L1Server.Inst().GetUSerInfo().getSessionID();
                score = L1Server.Inst().GetUSerInfo().getScore();

                String strData = sessionId + ";" + score;


                SharedPreferences.Editor editor = settings.edit();
                editor.putString("Session", strData);
                editor.putInt("Score", score);
                editor.apply();

                if(mainActivity!=null){
                    mainActivity.onLoginSuccess(loginKey, score);
                }else {
                    XLog.tag("L1BootService").i("mMainActivity is null!");
                }

                loggedIn = true;
                return;
            }
            showToast("登录服务器失败，请确保车机联网");
        }catch (Exception ex) {
            XLog.tag("L1BootService").i("L1BootService Login error : " + ex.toString());
            XLog.tag("L1BootService").i(Log.getStackTraceString(ex));
        }
    }

    /**
     * The stored value must have exactly two ';' parts and a session of at least 16 characters
     * with three '_' parts. The first 8 characters of the middle part must equal today's yyyyMMdd,
     * so a session is reused only on that date. A bad score or a too-short middle part throws and
     * yields false.
     */
    boolean loginByCache(){
        try{
            String strData = null;
            strData = settings.getString("Session", "");

            if(strData.length() < 16)
                return false;

            String[] splits = strData.split(";");

            if(splits.length == 2 && splits[0].length() >= 16 && splits[1].length() != 0) {
                String[] savedSplits = splits[0].split("_");
                if(savedSplits.length != 3)
                    return false;

                String strCurDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

                if(!savedSplits[1].substring(0, 8).equals(strCurDate))
                    return false;

                score = Integer.valueOf(splits[1]);

                sessionId = splits[0];


                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("Score", score);
                editor.apply();

                return true;
            }

            return false;
        }catch (Exception ex) {
            XLog.tag("L1BootService").i("lbc error : " + ex.toString());
            XLog.tag("L1BootService").i(Log.getStackTraceString(ex));
            return false;
        }
    }

    void startServices(){
        try {
            boolean adbReady = false;
            adbReady = ADBHelper.Inst().Init(appContext);
            XLog.tag("L1BootService").i("Init adb : " + adbReady);

            if(adbReady == false) {
                showToast("L1Mini ADB初始化失败，请重新授权");
                return;
            }

            int nInitVer = settings.getInt("InitVer", 0);


            // Any value other than exactly 10025, including the default 0, stops the boot.
            if(nInitVer != 10025) {
                showToast("L1Mini 自启动失败，请先进入一次主界面进行初始化");
                return;
            }

            XLog.tag("L1BootService").i("Init ver : " + nInitVer);
            //启动l1echo
            String path = ADBHelper.Inst().SendCommandAndGetResult("pm path velsavo.com.echo", 1000, 1);

            path = parseBasePath(path);
            XLog.tag("L1BootService").i("Echo base : " + path);

            //先结束进程
            ADBHelper.Inst().SendADBCommand("killall l1echo");

            Thread.sleep(300);

            String command = MainActivity.buildCommand(path, "l1echo",
                    "velsavo.com.echo.Echo", "L1BootService", "");
            ADBHelper.Inst().SendADBCommand(command);
            Thread.sleep(2000);

            //尝试连接过去
            for (int i=0; i<10; i++){
                if(L1EchoControl.Inst().Connect()){
                    break;
                }
            }

            if(L1EchoControl.Inst().IsConnected() == false) {
                showToast("L1Mini自启动失败");
                return;
            }


            //启动l1bg
            Thread.sleep(100);
            // l1bg is killed now but relaunched only after login, because its command line carries
            // sessionId.
            ADBHelper.Inst().SendADBCommand("killall l1bg");
            // Polls every 500 ms for up to 20 rounds, about 10 s. The toast appears only in the
            // first round.
            for(int i=0; i<20; i++) {
                Thread.sleep(500);
                if(loggedIn)
                    break;
                if(i == 0)
                    showToast("L1Mini正在登录服务器");
            }

            if(loggedIn == false) {
                showToast("无法登录服务器");
                return;
            }

            if (score < 5){
                showToast("积分不足");
                return;
            }

            command = MainActivity.buildCommand(path, "l1bg",
                    "velsavo.com.echo.RunAVMCameraThread", "L1BootService", sessionId);

            ADBHelper.Inst().SendADBCommand(command);
            Thread.sleep(3000);

            //下发深度刹车和转角阈值设置
            applyDeepbrakeSettings();


            //按工作模式启动
            int nWorkMode = settings.getInt("WorkMode", 0);

            // Mode 0 starts the ADAS service and mode 1 starts the Dashboard on display 1; other
            // values start neither.
            if (nWorkMode == 0) {
                XLog.tag("L1BootService").i("Start IVI mode");
                ADBHelper.Inst().SendADBCommand("am startservice -n velsavo.com.l1mini/.L1ADASService");
            } else if (nWorkMode == 1) {
                XLog.tag("L1BootService").i("Start dashboard mode");

                ADBHelper.Inst().SendADBCommand("am start-activity -W --display 1 velsavo.com.l1mini/velsavo.com.l1mini.Dashboard");
            }

        } catch (Exception ex) {
            XLog.tag("L1BootService").i("L1BootService onStartCommand error : " + ex.toString());
            XLog.tag("L1BootService").i(Log.getStackTraceString(ex));
        }
    }

    void applyDeepbrakeSettings() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Levels 1 to 4 send 40, 50, 60 and 70, and any other level sends no Deepbrake.
                // SWAThreshold is always sent, as 15 when unset.
                int nDeepBrakeLevel = settings.getInt("Deepbrake", 1);
                if(nDeepBrakeLevel == 1){
                    L1EchoControl.Inst().SendSetting("Deepbrake","40");
                }
                else if(nDeepBrakeLevel == 2){
                    L1EchoControl.Inst().SendSetting("Deepbrake","50");
                }
                else if(nDeepBrakeLevel == 3){
                    L1EchoControl.Inst().SendSetting("Deepbrake","60");
                }
                else if(nDeepBrakeLevel == 4){
                    L1EchoControl.Inst().SendSetting("Deepbrake","70");
                }

                int nSwaAngleLevel  = settings.getInt("SWAThreshold", 15);
                L1EchoControl.Inst().SendSetting("SWAThreshold", String.valueOf(nSwaAngleLevel));

            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            appContext = this.getApplicationContext();
            mainHandler = new Handler(this.getMainLooper());
            settings = this.getSharedPreferences("L1Setting", Context.MODE_PRIVATE);

            handleStart(intent, flags, startId);

        return START_STICKY;
    }
}
