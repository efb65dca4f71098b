/*
 * Runs a camera dashboard with up to three live views (left, middle, right) and decides from
 * settings and vehicle events which of them are active. onCreate loads the L1Setting preferences,
 * builds the layout either as an overlay window or as the activity content, finds the views,
 * prepares the warning sounds and then starts the receivers, in that order since later steps use
 * what earlier ones set. Frames arrive through an L1BGControl callback, are converted into reused
 * bitmaps and posted to the views on the main thread. Turn signal, steering, gear, deep brake and
 * blind spot events change a view bitmask that applyShowType passes both to L1BGControl and to
 * updateVisibility. Broadcast events other than speed are ignored until the connection thread sets
 * connected.
 */
package velsavo.com.l1mini;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvishew.xlog.XLog;

import java.net.Socket;

public class Dashboard extends AppCompatActivity {

    /**
     * Set in onCreate and returned by getInstance; null until the first Dashboard is created.
     */
    static Dashboard instance = null;

    final String tag = Dashboard.class.getSimpleName();

    Context context = null;

    Bitmap leftBitmap = null;

    Bitmap rightBitmap = null;

    Bitmap leftAltBitmap = null;

    Bitmap rightAltBitmap = null;

    Bitmap middleBitmap = null;

    Bitmap middleWideBitmap = null;

    Handler mainHandler = null;

    /**
     * Incremented once per received frame, whatever its type, including frames that are dropped.
     */
    int frameCount = 0;

    /**
     * Last gear value, read from L1EchoControl on connect and then updated from Gear: broadcast
     * messages.
     */
    int gear = 0;

    /**
     * The bitmask most recently applied to the views by updateVisibility.
     */
    int shownType = 0;

    /**
     * If we are connected to the camera
     */
    boolean connected = false;

    ImageView leftView = null;
    ImageView middleView = null;
    ImageView rightView = null;

    LinearLayout rootLayout = null;

    SharedPreferences settings = null;

    /**
     * Top margin in pixels, as computed by setDashboardY.
     */
    int dashboardTop = 0;

    /**
     * Settings bitmask of always-shown views: 1 left, 2 middle, 4 right. While a side's bit is
     * set, turn, steering and BSD events for that side are ignored.
     */
    int dashboardShow = 0;

    /**
     * View bitmask of the always-shown views; events OR extra side bits onto it and reapply it
     * when they end.
     */
    int showType = 0;

    /**
     * 0 none, 1 left, 2 right; while nonzero, steering messages are ignored.
     */
    int turnState = 0;

    int swaState = 0;

    float speed = 0;

    /**
     * Bit 2 means a vehicle on the left and bit 1 one on the right, from the latest BSD result.
     */
    int bsdState = 0;

    int bsdShowCondition = 0;

    /**
     * Nonzero enables the warning sound; with bsdShowCondition it also decides whether BSD is
     * switched on at connect.
     */
    int bsdWarning = 0;

    int turningAssist = 0;

    /**
     * 1 adds only the side view on turn or steering events, 2 adds side plus middle outside SR
     * mode, and any other value adds nothing.
     */
    int laneChangeAssist = 0;

    int swSync = 0;

    int deepBrake = 0;

    int reverseGearShow = 0;

    /**
     * True for 5 seconds after a DeepBrake message; during that time handleBroadcast drops
     * everything except speed.
     */
    boolean deepBrakeActive = false;

    /**
     * Set when DashboardSR is 1; selects the SR layout, skips the middle view and uses
     * COMBINE_LEFT_RIGHT instead of BACK_ALL.
     */
    boolean srMode = false;

    int leftSoundId = 0;
    int rightSoundId = 0;

    SoundPool soundPool = null;

    final float speedLimit = 15f;

    /**
     * Only assigned in overlay mode.
     */
    WindowManager windowManager;

    public static Dashboard getInstance() {
        return instance;
    }

    /**
     * Handles one text message from the broadcast socket on the broadcast thread, so applyShowType
     * takes its off-main-thread path. A non-numeric value after the Speed: or Gear: prefix makes
     * the parse throw, which ends the reading loop through that thread's catch.
     */
    private void handleBroadcast(String msgData)
    {
        // Extra view bits a left or right event adds; with laneChangeAssist other than 1 or 2 both
        // stay 0, so turn and steering events only reapply the base showType.
        int leftShowType = 0,rightShowType = 0;

        if(!msgData.startsWith("Speed:"))
            XLog.tag(tag).i("Recv broadcast msg : " + msgData);
        else
            speed = Float.parseFloat(msgData.substring(6));

        if(!connected) return;

        // Keeps the brake view from being replaced early: a repeated DeepBrake, a gear change or a
        // turn signal within the 5 seconds is dropped.
        if(deepBrakeActive) return;

        if(laneChangeAssist == 1)//turn on left turn/right turn for lane changing
        {
            leftShowType = 2;
            rightShowType = 1;
        }
        else if(laneChangeAssist == 2)
        {
            // SR mode adds only the side view, since the middle view is not driven in that mode.
            if(srMode)
            {
                leftShowType = 2;
                rightShowType = 1;
            }
            else
            {
                // Side view together with the middle view
                leftShowType = 6;
                rightShowType = 5;
            }
        }

        // Recomputed from dashboardShow on every message. Example: dashboardShow 2 and
        // laneChangeAssist 1 give showType 4, and LT_ON below applies 4 | 2 = 6.
        showType = getShowType();

        // Turn messages for a side act only when that side is not already shown permanently (bit 1
        // left, bit 4 right).
        if((dashboardShow & 1) == 0 && msgData.equals("LT_ON"))
        {
            turnState = 1;

            XLog.tag(tag).i(String.format("Recv LT_ON,Showtype : %d,left type : %d,all type : %d",showType,leftShowType,showType | leftShowType));
            applyShowType(showType | leftShowType);

            // Sound and turning state are raised only when warnings are enabled and the last BSD
            // result had a vehicle on the left.
            if(bsdWarning > 0 && (bsdState & 2) > 0)
            {
                soundPool.play(leftSoundId,1f,1f,0,0,1f);

                L1BGControl.getInst().SetTurningState(1);
            }
        }
        else if((dashboardShow & 1) == 0 && msgData.equals("LT_OFF"))
        {
            turnState = 0;
            // Reapplies only the base views, which also drops a side added by a steering or BSD
            // event.
            applyShowType(showType);
            L1BGControl.getInst().SetTurningState(0);

        }
        else if((dashboardShow & 4) == 0 && msgData.equals("RT_ON"))
        {
            turnState = 2;

            XLog.tag(tag).i(String.format("Recv RT_ON,Showtype : %d,left type : %d,all type : %d",showType,rightShowType,showType | rightShowType));
            applyShowType(showType | rightShowType);

            if(bsdWarning > 0 && (bsdState & 1) > 0)
            {
                soundPool.play(rightSoundId,1f,1f,0,0,1f);

                L1BGControl.getInst().SetTurningState(2);
            }
        }
        else if((dashboardShow & 4) == 0 && msgData.equals("RT_OFF"))
        {
            turnState = 0;
            applyShowType(showType);
            L1BGControl.getInst().SetTurningState(0);
        }
        else if(swSync > 0 && turnState == 0 && (dashboardShow & 1) == 0 && msgData.equals("SWA_L"))
        {
            // Steering acts only with swSync on and no turn signal active, so a turn signal takes
            // priority; SWA_OFF likewise leaves views set by a turn signal alone.
            swaState = 1;
            applyShowType(showType | leftShowType);
        }
        else if(swSync > 0 && turnState == 0 && (dashboardShow & 4) == 0 && msgData.equals("SWA_R"))
        {
            swaState = 2;
            applyShowType(showType | rightShowType);
        }
        else if(swSync > 0 && turnState == 0 && msgData.equals("SWA_OFF"))
        {
            swaState = 0;
            applyShowType(showType);
        }
        else if(msgData.equals("BSD_ON"))
        {
            XLog.tag(tag).i("Recv BSD_ON message!");
        }
        else if(msgData.equals("BSD_OFF"))
        {
            XLog.tag(tag).i("Recv BSD_OFF message!");
        }
        else if(deepBrake > 0 && msgData.equals("DeepBrake"))
        {
            deepBrakeActive = true;

            if(!srMode)
                applyShowType(L1BGControl.BACK_ALL);
            else
                applyShowType(L1BGControl.COMBINE_LEFT_RIGHT);

            // A separate thread waits so the broadcast loop is not held by the sleep; when it
            // wakes it restores the base views through applyShowType off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(5000);

                        deepBrakeActive = false;
                        showType = getShowType();
                        applyShowType(showType);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        else if(msgData.startsWith("Gear:"))
        {
            // Text after the 5-character prefix, e.g. Gear:2 gives 2, which selects the rear views
            // when reverseGearShow is on; any other gear reapplies the base views, clearing views
            // added by turn or BSD events.
            String gearStr = msgData.substring(5);

            XLog.tag(tag).i(String.format("Current gear : %s,prev gear : %d",gearStr,gear));

            int curGear = Integer.parseInt(gearStr);

            if(reverseGearShow > 0)
            {
                if(curGear == 2)
                {
                    if(srMode)
                        applyShowType(L1BGControl.COMBINE_LEFT_RIGHT);
                    else
                        applyShowType(L1BGControl.BACK_ALL);
                }
                else
                {
                    showType = getShowType();
                    applyShowType(showType);
                }
            }

            // Stored whether or not reverseGearShow is enabled.
            gear = curGear;
        }
    }

    // Maps the DashboardShow setting bits to view bits (2 left, 4 middle, 1 right)
    private int getShowType()
    {
        // Example: dashboardShow 5 (left and right) gives 2 | 1 = 3. The same mapping is repeated
        // inline in the connection thread in startReceivers.
        int showType = 0;

        if((dashboardShow & 1) > 0)
            showType = 2;

        if((dashboardShow & 2) > 0)
            showType = showType | 4;

        if((dashboardShow & 4) > 0)
            showType = showType | 1;

        return showType;
    }

    void setDashboardY(int dashboardY)
    {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)rootLayout.getLayoutParams();

        // Converts dp to pixels with the display density, e.g. 40 dp at density 2.0 is 80 px; the
        // cast drops any fraction.
        int heightPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dashboardY,getResources().getDisplayMetrics());
        dashboardTop = heightPixels;
        XLog.tag(tag).i(String.format("DashboardY : %d,%d",dashboardY,heightPixels));
        layoutParams.topMargin = heightPixels;

        rootLayout.setLayoutParams(layoutParams);
    }

    public void loadSettings()
    {
        // Missing keys fall back to these defaults: turning, lane change, deep brake and reverse
        // view on, everything else off.
        dashboardShow = settings.getInt("DashboardShow",0);
        bsdShowCondition = settings.getInt("BSD_ShowCondition",0);
        bsdWarning = settings.getInt("BSDWarnning",0);
        turningAssist = settings.getInt("TurningAssist",1);
        laneChangeAssist = settings.getInt("LaneChangeAssist",1);
        swSync = settings.getInt("SWSync",0);
        deepBrake = settings.getInt("Deepbrake",1);
        reverseGearShow = settings.getInt("ReverseGearShow",1);

        // Only the exact value 1 turns on SR mode.
        if(settings.getInt("DashboardSR",0) == 1)
            srMode = true;
    }

    void resize(final int size)
    {
        final LinearLayout parent = (LinearLayout) rootLayout.getParent();
        // Posted to the parent so the width is read from the message queue rather than at once,
        // when the parent may not yet be measured.
        parent.post(new Runnable() {
            @Override
            public void run() {
                int parentWidth = parent.getWidth();

                // size is a percentage of the parent width. The height keeps a 2848:704
                // width-to-height ratio and the view is centred: parent 1920 and size 50 give
                // width 960, height 960*704/2848 = 237 and left margin 480.
                int newWidth = parentWidth * size / 100;
                // Multiplying before dividing keeps integer precision; the result is truncated.
                int newHeight = newWidth * 352 * 2 / 2848;

                {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)rootLayout.getLayoutParams();
                    layoutParams.width = newWidth;
                    layoutParams.height = newHeight;

                    layoutParams.leftMargin = (parentWidth - newWidth) / 2;

                    rootLayout.setLayoutParams(layoutParams);

                    XLog.tag(tag).i(String.format("Resize : %d,layoutParams : %d,%d,%d,%d",size,layoutParams.leftMargin,layoutParams.topMargin,layoutParams.width,layoutParams.height));
                }
            }
        });
    }

    void startByWindowManager()
    {
        XLog.tag(tag).i("Start dashboard by window manager");

        // Overlay mode draws the dashboard above other apps instead of as this activity's content,
        // which needs the overlay permission.
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The application overlay type exists from Android O; older versions use the system alert
        // type.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable and not touch modal, so key input and touches outside the view go to the
        // windows below; no layout limits lets the window extend beyond the screen.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;

        // Inflated with no parent, so the root's own layout attributes are not applied; initViews
        // then looks up DashboardActivity_layoutRoot inside this tree.
        rootLayout = (LinearLayout) LayoutInflater.from(this).inflate(!srMode ? R.layout.activity_dashboard : R.layout.activity_dashboard_sr,null);

        windowManager.addView(rootLayout,params);
    }

    /**
     * On the main thread the L1BGControl call moves to a new thread and the views are updated
     * directly. On any other thread the control call runs inline and the view update is posted to
     * mainHandler, since views may only be changed on the main thread, so initViews must have run
     * first.
     */
    void applyShowType(final int type)
    {
        if(Looper.myLooper() == Looper.getMainLooper())
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    L1BGControl.getInst().SetL1BGYUVActive(true,type);
                }
            }).start();

            updateVisibility(type);
        }
        else
        {
            L1BGControl.getInst().SetL1BGYUVActive(true,type);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateVisibility(type);
                }
            });
        }
    }

    void startByActivity()
    {
        XLog.tag(tag).i("Start dashboard by activity");

        setContentView(!srMode ? R.layout.activity_dashboard : R.layout.activity_dashboard_sr);

        // rootLayout must be set before initViews, which looks up the views inside it.
        rootLayout = (LinearLayout)findViewById(R.id.DashboardActivity_layoutRoot);
    }

    /**
     * Shows each view whose camera bits are in type and hides the rest, clearing the image and
     * background of hidden views so an old frame is not shown when the view returns. Runs on the
     * main thread only through applyShowType.
     */
    void updateVisibility(int type)
    {
        if((type & L1BGControl.LEFT_FORWARD) > 0 || (type & L1BGControl.LEFT_BACK) > 0)
            leftView.setVisibility(View.VISIBLE);
        else
        {
            leftView.setVisibility(View.INVISIBLE);
            leftView.setBackgroundColor(Color.TRANSPARENT);
            leftView.setImageDrawable(null);
        }

        // In SR mode the middle view is left as it is, matching the frame callback that drops
        // FRONT and BACK frames in that mode.
        if(!srMode)
        {
            if((type & L1BGControl.BACK) > 0 || (type & L1BGControl.FRONT) > 0)
                middleView.setVisibility(View.VISIBLE);
            else
            {
                middleView.setVisibility(View.INVISIBLE);
                middleView.setBackgroundColor(Color.TRANSPARENT);
                middleView.setImageDrawable(null);
            }
        }

        if((type & L1BGControl.RIGHT_BACK) > 0 || (type & L1BGControl.RIGHT_FORWARD) > 0)
            rightView.setVisibility(View.VISIBLE);
        else
        {
            rightView.setVisibility(View.INVISIBLE);
            rightView.setBackgroundColor(Color.TRANSPARENT);
            rightView.setImageDrawable(null);
        }

        shownType = type;
    }

    void initViews()
    {
        leftView = (ImageView)rootLayout.findViewById(R.id.img_dashboard_left);
        middleView = (ImageView)rootLayout.findViewById(R.id.img_dashboard_middle);
        rightView = (ImageView)rootLayout.findViewById(R.id.img_dashboard_right);

        // Frame, broadcast and timer threads post view updates through this handler, so
        // startReceivers must run after initViews.
        mainHandler = new Handler(getMainLooper());

        // findViewById also matches the view itself, so in activity mode rootLayout stays the same
        // view; in overlay mode it moves to the descendant with this id. resize casts its parent
        // to LinearLayout.
        rootLayout = (LinearLayout)rootLayout.findViewById(R.id.DashboardActivity_layoutRoot);

        // Defaults: 40 dp from the top and full width (100 percent).
        setDashboardY(settings.getInt("DashboardY",40));
        resize(settings.getInt("DashboardResize",100));
    }

    void initSounds()
    {
        // Two streams on the alarm usage, one clip per side for BSD warnings. load is
        // asynchronous, so a play call before a clip has loaded makes no sound.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();

        leftSoundId = soundPool.load(this,R.raw.left_bsd,1);
        rightSoundId = soundPool.load(this,R.raw.right_bsd,1);

        AudioHolder.initialize(context);
    }

    void startReceivers()
    {
        // Allocated once and reused for every frame: 352x352 for the four side types, 480x300 for
        // FRONT and 720x240 for BACK.
        leftBitmap = Bitmap.createBitmap(352,352, Bitmap.Config.ARGB_8888);
        rightBitmap = Bitmap.createBitmap(352,352, Bitmap.Config.ARGB_8888);
        leftAltBitmap = Bitmap.createBitmap(352,352, Bitmap.Config.ARGB_8888);
        rightAltBitmap = Bitmap.createBitmap(352,352, Bitmap.Config.ARGB_8888);
        middleBitmap = Bitmap.createBitmap(480,300, Bitmap.Config.ARGB_8888);
        middleWideBitmap = Bitmap.createBitmap(720,240,Bitmap.Config.ARGB_8888);

        L1BGControl.getInst().SetReceiveCallback(new L1BGControl.ReceiveCallback() {
            @Override
            public void onDataReceived(byte[] header,final byte[] data,int dataLen) {
                // The frame type is read from the header; the pixels are in data. Each type
                // always converts into the same bitmap, which is then posted to the view.
                frameCount++;

                // Frame type is stored at offset 8 of the header
                int type = ByteUtils.readInt(header,8);

                if(type == L1BGControl.RIGHT_BACK)
                {
                    // The conversion writes into the shared bitmap on the callback thread and only
                    // the view update is posted; the view keeps the same bitmap object, which
                    // later frames overwrite.
                    JNIUtils.Jni_NV12ToBitmap(data,rightBitmap);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rightView.setImageBitmap(rightBitmap);
                        }
                    });
                }
                else if(type == L1BGControl.LEFT_BACK)
                {
                    JNIUtils.Jni_NV12ToBitmap(data,leftBitmap);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            leftView.setImageBitmap(leftBitmap);
                        }
                    });
                }
                else if(type == L1BGControl.RIGHT_FORWARD)
                {
                    JNIUtils.Jni_NV12ToBitmap(data,rightAltBitmap);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rightView.setImageBitmap(rightAltBitmap);
                        }
                    });
                }
                else if(type == L1BGControl.LEFT_FORWARD)
                {
                    JNIUtils.Jni_NV12ToBitmap(data,leftAltBitmap);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            leftView.setImageBitmap(leftAltBitmap);
                        }
                    });
                }
                else if(!srMode && type == L1BGControl.FRONT)
                {
                    // FRONT is converted from NV21, every other type from NV12. Types not matched
                    // here, and FRONT or BACK in SR mode, are dropped.
                    JNIUtils.Jni_NV21ToBitmap(data,middleBitmap);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            middleView.setImageBitmap(middleBitmap);
                        }
                    });
                }
                else if(!srMode && type == L1BGControl.BACK)
                {
                    JNIUtils.Jni_NV12ToBitmap(data,middleWideBitmap);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            middleView.setImageBitmap(middleWideBitmap);
                        }
                    });
                }
            }
        });

        // Started after the callback is registered, so a handler is already in place when frames
        // start.
        L1BGControl.getInst().StartReceiveYUVThread();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    //Wait for 120 seconds
                    for(int i = 0;i < 120;i++)
                    {
                        if(L1BGControl.getInst().IsConnected())
                        {
                            connected = true;
                            break;
                        }

                        Thread.sleep(1000);
                    }

                    if(connected)
                    {
                        showType = 0;

                        if((dashboardShow & 1) > 0)
                            showType = showType | 2;

                        if((dashboardShow & 2) > 0)
                            showType = showType | 4;

                        if((dashboardShow & 4) > 0)
                            showType = showType | 1;

                        // BSD is enabled on the camera side if either the warning sound or the BSD
                        // view condition is on.
                        if(bsdWarning > 0 || bsdShowCondition  > 0)
                            L1BGControl.getInst().SetBSDFunctionState(1);
                        else
                            L1BGControl.getInst().SetBSDFunctionState(0);

                        // Read once here; later changes arrive as Gear: broadcast messages.
                        gear = L1EchoControl.Inst().GetGear();

                        XLog.tag(tag).i(String.format("Cur gear : %d,Show type : %d,%d",gear,dashboardShow,showType));

                        applyShowType(showType);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "打开环视摄像头成功",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else
                    {
                        //Avm not opened
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "无法打开环视摄像头，请重启APP",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                catch(Exception ex)
                {
                    XLog.tag(tag).i("Open avm error : " + ex.toString());
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // If the broadcast port cannot be reached, the user is asked to grant ADB
                // access and the thread ends; the socket is closed whenever the thread ends.
                try (Socket sock = SocketUtils.connectLocal(L1EchoControl.BROADCAST_SERVER_PORT)) {
                    if(sock == null)
                    {
                        XLog.tag(tag).i("Connect to broadcast port failed!");

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "无法获取车辆信息，请先授权ADB权限",Toast.LENGTH_SHORT).show();
                            }
                        });

                        return;
                    }

                    //Receive message from broadcast server
                    while(true)
                    {
                        // Each frame is one message; null means the read failed or the connection
                        // ended, which ends the loop and the thread.
                        byte[] data = SocketUtils.readFrame(sock);
                        if(data == null)
                        {
                            XLog.tag(tag).i("Read broadcast failed!");
                            break;
                        }

                        // Decoded with the platform default charset and handled on this thread.
                        handleBroadcast(new String(data));
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    XLog.tag(tag).i("connect to broadcast server error : " + ex.toString());
                    XLog.tag(tag).i(ex.toString());
                }
            }
        }).start();

        //Listen to socket messages
        L1SocketReceiver.Inst().RegisterHandler(new L1SocketReceiver.MessageHandler() {
            @Override
            public int handleMessage(Socket clientSock, byte[] data, int type, byte[] body, int dataLen) {
                // Body is "left,right" as two integers; any other number of fields is ignored, and
                // a non-numeric field makes parseInt throw.
                if(type == L1SocketReceiver.MessageType.BSDResult.ordinal())
                {
                    String msg = new String(body);
                    String[] sect = msg.split(",");

                    if(sect.length != 2) return 0;

                    int left = Integer.parseInt(sect[0]);
                    int right = Integer.parseInt(sect[1]);

                    //00 - 没有车辆
                    //01 - 右侧有车
                    //02 - 左侧有车
                    //03 - 左右都有车
                    int state = 0;

                    if(left > 0)
                        state |= 2;

                    if(right > 0)
                        state |= 1;

                    bsdState = state;

                    // With a vehicle on the left the left view is added; with none, showType is
                    // restored only if no steering, turn signal or deep brake currently controls
                    // the views. Only the restore branch checks those states.
                    if((dashboardShow & 1) == 0)
                    {
                        if(left > 0)
                            applyShowType(showType | 2);
                        else if(left == 0 && swaState == 0 && turnState == 0 && !deepBrakeActive)
                            applyShowType(showType);
                    }

                    if((dashboardShow & 4) == 0)
                    {
                        // Both branches apply showType | state, so a left vehicle's bit is kept:
                        // with dashboardShow 0, left 1 and right 0 give 2, left 0 and right 1 give
                        // 1. The right==0 branch still applies only when no steering, turn or deep
                        // brake is active.
                        if(right > 0)
                            applyShowType(showType | state);
                        else if(right == 0 && swaState == 0 && turnState == 0 && !deepBrakeActive)
                            applyShowType(showType | state);
                    }
                }

                return 0;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        instance = this;

        // Every setting comes from the private L1Setting preferences.
        settings = getSharedPreferences("L1Setting",Context.MODE_PRIVATE);

        // Must come before the layout choice, since srMode selects the layout.
        loadSettings();

        XLog.tag(tag).i("SR mode : " + srMode);

        String dilinkVer = settings.getString("DilinkVer","");

        // An empty DilinkVer or exactly "Di4.0_3.5UI" uses the activity layout; any other value
        // uses the overlay window.
        if(!dilinkVer.equals("Di4.0_3.5UI") && dilinkVer.length() != 0)
            startByWindowManager();
        else
            startByActivity();

        // Views and mainHandler first, then sounds, then receivers, whose callbacks use all of
        // them.
        initViews();
        initSounds();

        startReceivers();
    }
}
