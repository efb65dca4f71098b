/*
 * Overlay service that shows two floating camera windows, a back view and a back-right view, and
 * feeds them frames from L1BGControl. onStartCommand does its setup once: it creates the windows
 * and the sound pool, then runs startStreams on its own thread. startStreams registers the frame
 * callback, starts a connection-wait thread and a broadcast-reader thread, and registers a socket
 * message handler. Frame callbacks decode NV12 into shared bitmaps off the main thread and post
 * only the image update through handler. Each window's position and size are kept in the L1Setting
 * preferences and restored on the next start.
 */
package velsavo.com.l1mini;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvishew.xlog.XLog;

import java.net.Socket;
import java.util.ArrayList;

public class L1_IVI_FreeWindow extends Service {
    WindowManager windowManager = null;
    Context context = null;
    Handler handler = null;
    SharedPreferences prefs = null;
    int leftSoundId = 0;
    int rightSoundId = 0;
    SoundPool soundPool = null;

    ZoomView frontZoomView = null;
    ZoomView leftZoomView = null;
    ZoomView rightZoomView = null;
    ZoomView backZoomView = null;
    ZoomView backRightZoomView = null;
    ZoomView rearZoomView = null;

    ImageView frontImage = null;
    ImageView leftImage = null;
    ImageView rightImage = null;
    ImageView backImage = null;
    ImageView backRightImage = null;
    ImageView rearImage = null;

    /**
     * These bitmaps are allocated in startStreams before the frame callback is set, and each
     * incoming frame overwrites the same bitmap instead of creating a new one.
     */
    Bitmap bitmap480x300 = null;
    Bitmap squareBitmapU = null;
    Bitmap squareBitmapV = null;
    Bitmap bitmap720x240 = null;
    Bitmap squareBitmapX = null;
    Bitmap backRightBitmap = null;
    int screenWidth, screenHeight;

    /**
     * Kept as fields because the listeners that setupZoomView attaches change and reapply these
     * same objects on every drag and scale.
     */
    WindowManager.LayoutParams backLayoutParams = new WindowManager.LayoutParams();
    WindowManager.LayoutParams backRightLayoutParams = new WindowManager.LayoutParams();

    /**
     * Index 0 is the smallest and index 1 the largest size a window may be scaled to; both are
     * filled in createFloatingViews.
     */
    int[] widthRange = new int[2];
    int[] heightRange = new int[2];

    long receivedFrameCount = 0;
    long lastFrameTime = 0;
    boolean connected = false;
    long connectedTime = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initWindows()
    {

    }
    /**
     * Records which overlays have been added, so the first call adds a view and later calls only
     * update it; guarded by layoutLock, which onDestroy also takes.
     */
    ArrayList<RelativeLayout> addedLayouts = new ArrayList<RelativeLayout>();
    Object layoutLock = new Object();
    void addOrUpdateLayout(final RelativeLayout layout, WindowManager.LayoutParams params)
    {
        try {
            synchronized (layoutLock)
            {
                if (addedLayouts.contains(layout))
                    windowManager.updateViewLayout(layout, params);
                else
                {
                    addedLayouts.add(layout);
                    windowManager.addView(layout, params);
                }
            }
        }
        catch (Exception ex)
        {
            AppDirs.logError("L1_IVI_FreeWindow","AddOrUpdateLayout",ex);
        }
    }
    /**
     * Toasts are shown from the main looper, so calls from other threads are posted through
     * handler.
     */
    void showToast(final String str)
    {
        XLog.tag("L1_IVI_FreeWindow").i("Toast str : " + str);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        }
        else
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Applies overlay window settings, restores the saved geometry under keys built from tag, and
     * wires drag and pinch so each gesture moves or resizes the window and saves the new values.
     * Tags ending in R or L default to 352 by 352, and other tags to 720 by 240. For example,
     * IVIFreeB ends in B and gets 720 by 240, while IVIFreeBR ends in R and gets 352 by 352.
     */
    void setupZoomView(final ZoomView zoomView, final WindowManager.LayoutParams params, String tag)
    {
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // TYPE_APPLICATION_OVERLAY draws above other apps, which Android permits only when the app
        // holds the draw-over-other-apps permission.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.gravity = Gravity.LEFT | Gravity.TOP;

        final String keyX = tag + "_X";
        final String keyY = tag + "_Y";
        final String keyW = tag + "_W";
        final String keyH = tag + "_H";

        params.x = prefs.getInt(keyX,0);
        params.y = prefs.getInt(keyY,0);
        // The view's translation starts at the saved position because drag totals are reported
        // back as absolute window coordinates.
        zoomView.setTranslation(params.x, params.y);
        if (tag.endsWith("R") || tag.endsWith("L")) {
            params.width = prefs.getInt(keyW,352);
            params.height = prefs.getInt(keyH,352);
        }
        else
        {
            params.width = prefs.getInt(keyW,720);
            params.height = prefs.getInt(keyH,240);
        }
        zoomView.setTranslationListener(new ZoomView.TranslationListener() {
            @Override
            public void onScale(float scale) {
                // Size is the size recorded at first layout times the gesture scale; with original
                // width 720 and scale 0.7 the width is 504, below the 540 minimum, so the step is
                // ignored and nothing is saved. Before the first layout the original size is 0, so
                // every scale step is ignored.
                int curWidth = (int) (zoomView.getOriginalWidth() * scale);
                int curHeight = (int) (zoomView.getOriginalHeight() * scale);
                if (curWidth < widthRange[0] || curWidth > widthRange[1])
                    return;
                if (curHeight < heightRange[0] || curHeight > heightRange[1])
                    return;
                params.width = curWidth;
                params.height = curHeight;
                XLog.tag("L1_IVI_FreeWindow").i(String.format("Scale : %f,org w,h : %d,%d,cur size : %d,%d",
                        scale,
                        zoomView.getOriginalWidth(),
                        zoomView.getOriginalHeight(),
                        params.width, params.height
                ));
                addOrUpdateLayout(zoomView, params);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(keyW, params.width);
                editor.putInt(keyH, params.height);
                editor.apply();
            }

            @Override
            public void onTranslate(float x, float y) {
                // Negative coordinates are clamped to 0 so the window stops at the top and left
                // edges; the right and bottom edges are not limited here.
                params.x = (int) x;
                params.y = (int) y;
                if (params.x<0) params.x = 0;
                if (params.y<0) params.y = 0;
                addOrUpdateLayout(zoomView, params);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(keyX, params.x);
                editor.putInt(keyY, params.y);
                editor.apply();
            }
        });

        addOrUpdateLayout(zoomView, params);
    }
    void createFloatingViews()
    {
        Point point = new Point();
        Display display = windowManager.getDefaultDisplay();
        display.getRealSize(point);

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int densityDpi = (int) (dm.density * DisplayMetrics.DENSITY_DEFAULT);

        screenWidth = dm.widthPixels;
        // The height used is 48 pixels less than the reported height, and it caps how tall a
        // window can be scaled.
        screenHeight = dm.heightPixels - 48;

        XLog.tag("L1_IVI_FreeWindow").i(String.format("Screen w,h : %d,%d,density : %d",
                screenWidth, screenHeight,densityDpi));

        // The minimum window size is three quarters of 720 by 240, that is 540 by 180; the maximum
        // is the usable screen size.
        widthRange[0] = 720*3/4;
        heightRange[0] = 240*3/4;
        widthRange[1] = screenWidth;
        heightRange[1] = screenHeight;

        LayoutInflater li = LayoutInflater.from(getApplication());

        // Both windows use the same single-image layout, and the ImageView inside each one
        // receives the frames of its view type.
        backZoomView = (ZoomView) li.inflate(R.layout.float_single_image, null);
        backImage = (ImageView) backZoomView.findViewById(R.id.img_single);
        setupZoomView(backZoomView, backLayoutParams, "IVIFreeB");

        backRightZoomView = (ZoomView) li.inflate(R.layout.float_single_image, null);
        backRightImage = (ImageView) backRightZoomView.findViewById(R.id.img_single);
        setupZoomView(backRightZoomView, backRightLayoutParams, "IVIFreeBR");
    }
    void onBroadcastReceived(String str)
    {

    }
    /**
     * Runs on its own thread started by onStartCommand. The bitmaps are created before the
     * callback is registered, so the callback always has a target to decode into.
     */
    void startStreams()
    {
        squareBitmapX = Bitmap.createBitmap(352, 352, Bitmap.Config.ARGB_8888);
        backRightBitmap = Bitmap.createBitmap(352, 352, Bitmap.Config.ARGB_8888);

        squareBitmapU = Bitmap.createBitmap(352, 352, Bitmap.Config.ARGB_8888);
        squareBitmapV = Bitmap.createBitmap(352, 352, Bitmap.Config.ARGB_8888);

        bitmap480x300 = Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888);
        bitmap720x240 = Bitmap.createBitmap(720, 240, Bitmap.Config.ARGB_8888);

        L1BGControl.getInst().SetReceiveCallback(new L1BGControl.ReceiveCallback() {
            @Override
            public void onDataReceived(byte[] header, byte[] frameData, int fLen) {
                receivedFrameCount++;
                lastFrameTime = System.currentTimeMillis();
                // The camera view type is read at header offset 8; frames of any other type are
                // counted but not shown.
                int viewType = ByteUtils.readInt(header, 8);
                if (viewType == L1BGControl.BACK)
                {
                    // Decoding runs on the receiving thread, and only setting the bitmap on the
                    // ImageView is posted to the main thread.
                    JNIUtils.Jni_NV12ToBitmap(frameData, bitmap720x240);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            backImage.setImageBitmap(bitmap720x240);
                        }
                    });
                }
                else if (viewType == L1BGControl.RIGHT_BACK)
                {
                    JNIUtils.Jni_NV12ToBitmap(frameData, backRightBitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            backRightImage.setImageBitmap(backRightBitmap);
                        }
                    });
                }
            }
        });
        L1BGControl.getInst().StartReceiveYUVThread();

        Thread tconn = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // 尝试120秒连接
                    for (int i=0;i<120;i++)
                    {
                        // Polls once per second, so the wait lasts at most about 120 seconds.
                        if (L1BGControl.getInst().IsConnected())
                        {
                            connected = true;
                            break;
                        }
                        Thread.sleep(1000);
                    }
                    // Without a connection a failure toast is shown and stream activation is
                    // skipped.
                    if (!connected)
                    {
                        showToast("无法打开环视摄像头，请重启APP");
                        return;
                    }
                    connectedTime = System.currentTimeMillis();

                    L1BGControl.getInst().SetL1BGYUVActive(true, 5);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "打开环视摄像头成功", Toast.LENGTH_SHORT).show();
                            prefs.getInt("mClickViewState", 0);
                        }
                    });
                }
                catch (Exception ex)
                {
                    AppDirs.logError("L1_IVI_FreeWindow","Open avm",ex);
                }
            }
        });
        tconn.start();

        Thread tbroadcast = new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the socket when the read loop ends or throws; a null
                // result from connectLocal is handled inside the block.
                try (final Socket socket = SocketUtils.connectLocal(L1EchoControl.BROADCAST_SERVER_PORT))
                {
                    if (socket == null)
                    {
                        XLog.tag("L1_IVI_FreeWindow").i("Connect to broadcast port failed!");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "无法获取车辆信息，请先授权ADB权限", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                    while (true)
                    {
                        // Reads frames until readFrame returns null; each frame is decoded with
                        // the platform default charset and passed to onBroadcastReceived.
                        byte[] buf = SocketUtils.readFrame(socket);
                        if (buf == null) {
                            XLog.tag("L1_IVI_FreeWindow").i("Read broadcast failed!");
                            break;
                        }
                        String str = new String(buf);
                        onBroadcastReceived(str);
                    }
                }
                catch (Exception ex)
                {
                    AppDirs.logError("L1_IVI_FreeWindow","connect to broadcast server",ex);
                }
            }
        });
        tbroadcast.start();
        // The handler runs on the socket receiver's per-client thread, not the main thread.
        L1SocketReceiver.Inst().RegisterHandler(new L1SocketReceiver.MessageHandler() {
            @Override
            public int handleMessage(Socket socket, byte[] _header, int msgType, byte[] buf, int bufLen) {
                if (msgType == L1SocketReceiver.MessageType.BSDResult.ordinal())
                {
                    String str = new String(buf);
                    // BSDResult payloads are two comma-separated integers, left level then right
                    // level; for example, 3,1 gives 3 and 1. Any other field count is ignored, and
                    // a non-numeric field throws NumberFormatException, which the receiver catches
                    // and logs.
                    String[] params = str.split(",");
                    if (params.length != 2)
                        return 0;
                    int leftLevel = Integer.parseInt(params[0]);
                    int rightLevel = Integer.parseInt(params[1]);
                }
                return 0;
            }
        });
    }

    /**
     * Builds a two-stream alarm-usage SoundPool and loads the left and right sounds. Loading is
     * asynchronous, so the ids exist before the sounds are ready to play.
     */
    void initSounds()
    {
        android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(audioAttributes)
                .build();
        leftSoundId = soundPool.load(this, R.raw.left_bsd, 1);
        rightSoundId = soundPool.load(this, R.raw.right_bsd, 1);
        // Depends on context having been set earlier in onStartCommand.
        AudioHolder.initialize(context);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A repeated start keeps the windows, sounds and streams of the first one.
        if (windowManager != null)
            return super.onStartCommand(intent, flags, startId);
        // Assigned before any other setup step, so a repeated start returns early even if a later
        // step throws.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The main-looper handler must exist before the views and stream threads, because they
        // post UI work through it.
        handler = new Handler(getMainLooper());
        context = this;
        L1Receiver.freeWindow = this;

        prefs = getSharedPreferences("L1Setting", MODE_PRIVATE);
        try {
            initWindows();
            createFloatingViews();
            initSounds();

            Thread tstreams = new Thread(new Runnable() {
                @Override
                public void run() {
                    startStreams();
                }
            });
            // startStreams runs on this thread rather than on the main thread that called
            // onStartCommand.
            tstreams.start();
        }
        catch (Exception ex)
        {
            AppDirs.logError("L1_IVI_FreeWindow","onStartCommand",ex);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes every added overlay under the same lock used by addOrUpdateLayout, then releases
        // the sound pool if initSounds created it.
        synchronized (layoutLock)
        {
            for (RelativeLayout layout : addedLayouts)
                windowManager.removeView(layout);
            addedLayouts.clear();
        }
        if (soundPool != null)
            soundPool.release();
        super.onDestroy();
    }
}
