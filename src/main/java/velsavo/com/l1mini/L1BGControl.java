package velsavo.com.l1mini;

import android.util.Log;

import com.elvishew.xlog.XLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class L1BGControl implements Runnable {

    static String TAG = "L1BGControl";

    static L1BGControl _inst = new L1BGControl();

    /**
     * Bit flags: COMBINE_LEFT_RIGHT is RIGHT_BACK|LEFT_BACK, BACK_ALL sets all three back bits
     * 0x01|0x02|0x04, and FORWARD_ALL is 0x10|0x20|0x40.
     */
    public static final int RIGHT_BACK = 0x01;
    public static final int LEFT_BACK = 0x02;
    public static final int COMBINE_LEFT_RIGHT = 0x03;//左右后合并
    public static final int BACK = 0x04;
    public static final int BACK_ALL = 0x07;

    public static final int RIGHT_FORWARD = 0x10;
    public static final int LEFT_FORWARD = 0x20;
    public static final int FRONT = 0x40;
    public static final int FORWARD_ALL = 0x70;




    /**
     * Each constant's ordinal is the int written at header offset 4, so inserting or reordering
     * constants changes the numbers sent.
     */
    public enum Command {
        StartSendYUV,
        StopSendYUV,
        RegisterSendback,//注册回传端口
        Heartbeat,
        SetBSDFunction,
        SetTurningState,
        Speed,//值要乘以100，int转换
        ProcessAVMJPG,//pic路径;模式;输出路径
        GetCameraInfo,//cameraid
        DumpData,
        RebuildLUT,
        Exit
    };

    /**
     * Called on the receive thread with shared buffers; only the first nlen bytes of data are
     * valid, and the next packet overwrites both arrays, so a callback that keeps them must copy
     * first.
     */
    public interface ReceiveCallback	{
        public abstract void onDataReceived(byte[] header, byte[] data, int nlen);
    }




    Socket mSendbackSocket = null;
    /**
     * Payload buffer for the sendback stream, also used for the 4-byte handshake reply; longer
     * packets are cut to 1 MB.
     */
    byte[] mSendbackBuffer = new byte[1024 * 1024];
    /**
     * Port that answered the handshake; -1 makes every send method return early and the heartbeat
     * thread exit.
     */
    int mnPort = -1;//l1bg 的端口
    ReceiveCallback mReceiveCallback = null;
    Thread mReceiveYUVThread = null;

    Thread mHeartbeatThread = null;

    int mnRecvCount = 0;
    int mnRecvCostSum = 0;
    int mnRecvCostCount = 0;

    static final int HEADER_SIZE = 32;

    /**
     * Loop flag shared by the receive and heartbeat threads.
     */
    boolean mbIsRun = false;

    private L1BGControl()	{



    }

    /**
     * Tries ports 43760 to 43769 in order, sending a zero-length RegisterSendback header and
     * accepting the first port whose first read returns the four signature bytes. A short read or
     * a failed connect moves on to the next port. On success it stores the socket and port, asks
     * for YUV with view type 0, and starts the heartbeat thread. Returns false after all ten ports
     * fail, and run() then calls it again.
     */
    private boolean ConnectToL1BG()	{
        XLog.tag(TAG).i("Start connect to l1bg");

        Socket skReceiver;
        byte[] header = new byte[HEADER_SIZE];
        ByteUtils.writeInt(0, header, 0);
        ByteUtils.writeInt(Command.RegisterSendback.ordinal(), header, 4);

        for(int nport = 43760; nport < 43770; nport++) {

            skReceiver = new Socket();
            try {
                Thread.sleep(100);
                skReceiver.connect(new InetSocketAddress("127.0.0.1", nport), 300);
                skReceiver.getOutputStream().write(header);

                int ndatasize = skReceiver.getInputStream().read(mSendbackBuffer, 0, 4);
                if(ndatasize >= 4) {
                    if(mSendbackBuffer[0] == (byte)0xA0
                            && mSendbackBuffer[1] == (byte)0xB0
                            && mSendbackBuffer[2] == (byte)0xC0
                            && mSendbackBuffer[3] == (byte)0xD0) {
                        mnPort = nport;

                        mSendbackSocket = skReceiver;
                        XLog.tag(TAG).i("Set port : " + mnPort);
                        // Must come after mnPort is set, since SetL1BGYUVActive sends nothing
                        // while the port is -1.
                        SetL1BGYUVActive(true,0);
                        // A reconnect keeps the heartbeat thread that is still running.
                        if(mHeartbeatThread != null && mHeartbeatThread.isAlive())
                            return true;

                        //创建心跳包发送线程
                        mHeartbeatThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while(mbIsRun == true) {
                                    try {
                                        if(mnPort == -1)
                                            return;

                                        Thread.sleep(3000);

                                        SendDatapackage(Command.Heartbeat.ordinal(), null);

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        XLog.tag(TAG).i(Log.getStackTraceString(ex));
                                    }
                                }
                                XLog.tag(TAG).i("Heart beat thread exit");
                            }
                        });
                        mHeartbeatThread.start();

                        return true;
                    }
                }

                skReceiver.close();

            } catch(Exception ex) {
                try { skReceiver.close(); } catch(Exception e) { }
            }

        }
        XLog.tag(TAG).i("Connect to l1bg failed!");
        return false;
    }

    //接收数据
    private int ReadDatapackage(Socket skSource, byte[] header, byte[] dest)	{
        int ntotal = 0;
        try {
            InputStream inputStream = skSource.getInputStream();


            if(header == null)
                header = new byte[HEADER_SIZE];

            int ndatalen = SocketUtils.readFully(skSource, header, HEADER_SIZE) ? HEADER_SIZE : -1;
            if(ndatalen < 0)
                return ndatalen;

            if(ndatalen < HEADER_SIZE)
                return -1000;

            //前4字节为长度
            ndatalen = ByteUtils.readInt(header,0);
            ByteUtils.readInt(header, 4);

            // A payload beyond dest is skipped, so that the next header is read where it starts.
            int nskip = ndatalen - dest.length;
            if(ndatalen > dest.length)
                ndatalen = dest.length;

            while(true) {

                // A read may return fewer bytes than asked, so the offset advances and the
                // remaining count shrinks until it reaches zero.
                int nread = inputStream.read(dest, ntotal, ndatalen);
                if(nread < 0)
                    return ntotal;

                ntotal += nread;
                ndatalen -= nread;

                if(ndatalen == 0) {
                    if(nskip > 0)
                        inputStream.skip(nskip);
                    return ntotal;
                }

            }

        } catch(Exception ex) {
            ex.printStackTrace();
            XLog.tag(TAG).i(Log.getStackTraceString(ex));
        }

        return -1;
    }

    public static L1BGControl getInst()
    {
        return _inst;
    }

    public boolean DumpData()	{
        return SendDatapackage(Command.DumpData.ordinal(), null);
    }


    /**
     * Exit is sent before mnPort is reset because SendDatapackage refuses to send once the port is
     * -1. The joins wait for both loops to notice the cleared flags, and nulling the thread fields
     * lets StartReceiveYUVThread run again.
     */
    public boolean ExitAVMThread()	{
        if(mbIsRun == false) {
            XLog.tag(TAG).i("ExitAVMThread,but it haven't running");
            return true;
        }


        boolean bret = false;

        bret = SendDatapackage(Command.Exit.ordinal(), null);
        XLog.tag(TAG).i("Send exit command ret : " + bret);

        mbIsRun = false;
        mnPort = -1;

        try {
            if(mReceiveYUVThread != null) {
                mReceiveYUVThread.join();
                mReceiveYUVThread = null;
            }

            if(mHeartbeatThread != null) {
                mHeartbeatThread.join();
                mHeartbeatThread = null;
            }

            XLog.tag(TAG).i("Exit AVM thread success!");
            return true;
        } catch(Exception ex) {
            AppDirs.logError(TAG, "ExitAVMThread", ex);
        }

        return false;
    }

    public boolean GetCameraInfo(String strCameraID)	{

        byte[] data = strCameraID.getBytes();

        return SendDatapackage(Command.GetCameraInfo.ordinal(), data);

    }


    public boolean IsConnected()	{
        if(mnPort > 0)
            return true;
        else
            return false;
    }

    /**
     * The payload joins the three values with ';', e.g. "a.jpg;2;/out".
     */
    public boolean ProcessAVMJPG(String strPath, int nSurface, String outputPath)	{

        String strData = strPath+";"+nSurface+";"+outputPath;
        byte[] data = strData.getBytes();

        return SendDatapackage(Command.ProcessAVMJPG.ordinal(), data);

    }

    public boolean RebuildLUT(String strPath)	{

        byte[] data = strPath.getBytes();

        return SendDatapackage(Command.RebuildLUT.ordinal(), data);

    }

    /**
     * Keeps the connection open for one reply. shutdownOutput ends the request, then the reply
     * header is read into the same header array along with up to 8192 payload bytes. Returns a
     * trimmed copy, or null when not connected, when the reply is empty or fails, or on an
     * exception.
     */
    public byte[]	SendAndReceiveDatapackage(int nCommand, byte[] data)	{

        if(mnPort == -1)
            return null;

        byte[] header = new byte[HEADER_SIZE];
        if(data == null)
            ByteUtils.writeInt(0, header, 0);
        else
            ByteUtils.writeInt(data.length, header, 0);

        ByteUtils.writeInt(nCommand, header, 4);

        Socket skSend = new Socket();
        try	{

            skSend.setSoLinger(true, 1000);

            skSend.connect(new InetSocketAddress("127.0.0.1", mnPort), 3000);

            OutputStream os = skSend.getOutputStream();

            os.write(header);
            if(data != null)
                os.write(data);

            skSend.shutdownOutput();

            byte[] buf = new byte[8192];

            int nlen = ReadDatapackage(skSend, header, buf);

            byte[] recvdata = null;

            if(nlen > 0) {
                recvdata = new byte[nlen];

                System.arraycopy(buf, 0, recvdata, 0, nlen);
            }

            skSend.shutdownInput();

            skSend.close();

            return recvdata;

        } catch(Exception ex) {
            ex.printStackTrace();
            XLog.tag(TAG).i(Log.getStackTraceString(ex));
            try { skSend.close(); } catch(Exception e) { }
        }

        return null;
    }


    /**
     * Writes the header and then the payload, and closes the connection without reading a reply.
     * So true only means the bytes were handed to the socket.
     */
    public boolean SendDatapackage(int nCommand, byte[] data)	{

        if(mnPort == -1)
            return false;

        byte[] header = new byte[HEADER_SIZE];
        if(data == null)
            ByteUtils.writeInt(0, header, 0);
        else
            ByteUtils.writeInt(data.length, header, 0);

        ByteUtils.writeInt(nCommand, header, 4);

        Socket skSend = new Socket();
        try	{

            // With linger on, close waits for unsent data up to the linger timeout instead of
            // dropping it.
            skSend.setSoLinger(true, 1000);

            skSend.connect(new InetSocketAddress("127.0.0.1", mnPort), 3000);

            OutputStream os = skSend.getOutputStream();

            os.write(header);
            if(data != null)
                os.write(data);

            skSend.shutdownOutput();
            skSend.close();

            return true;

        } catch(Exception ex) {
            ex.printStackTrace();
            XLog.tag(TAG).i(Log.getStackTraceString(ex));
            try { skSend.close(); } catch(Exception e) { }
        }

        return false;
    }

    public boolean SetBSDFunctionState(int nState)	{
        byte[] bytes = new byte[4];
        ByteUtils.writeInt(nState, bytes, 0);

        return SendDatapackage(Command.SetBSDFunction.ordinal(), bytes);
    }

    /**
     * Returns true without sending when the receive thread was never started or no port is known.
     * Otherwise it sends StartSendYUV with the view type as a 4-byte int, or StopSendYUV with no
     * payload.
     */
    public boolean SetL1BGYUVActive(boolean bActive, int viewType)	{
        if(mReceiveYUVThread == null)
            return true;

        if(mnPort == -1)
            return true;

        XLog.tag(TAG).i("Set l1bg : " + bActive +  " type : " + viewType);


        if(bActive) {
            byte[] bytes = new byte[4];

            ByteUtils.writeInt(viewType, bytes, 0);

            return SendDatapackage(Command.StartSendYUV.ordinal(), bytes);
        }
        else
            return SendDatapackage(Command.StopSendYUV.ordinal(), null);
    }

    public void SetReceiveCallback(ReceiveCallback cb)	{
        mReceiveCallback = cb;
    }


    /**
     * Scaled by 100 and truncated, e.g. 12.5 becomes 1250.
     */
    public boolean SetSpeed(float fSpeed)	{

        byte[] bytes = new byte[4];
        ByteUtils.writeInt((int)(fSpeed * 100), bytes, 0);

        return SendDatapackage(Command.Speed.ordinal(), bytes);

    }

    public boolean SetTurningState(int nState)	{
        byte[] bytes = new byte[4];
        ByteUtils.writeInt(nState, bytes, 0);
        return SendDatapackage(Command.SetTurningState.ordinal(), bytes);
    }

    /**
     * mbIsRun is set before start so run() enters its loop. A repeat call is ignored until
     * ExitAVMThread clears mReceiveYUVThread.
     */
    public void StartReceiveYUVThread()	{
        XLog.tag(TAG).i("StartReceiveYUVThread");
        if(mReceiveYUVThread != null)	{
            XLog.tag(TAG).i("yuv thread is running!");
            return;
        }

        mbIsRun = true;

        mReceiveYUVThread = new Thread(this);
        mReceiveYUVThread.start();
    }



    @Override
    public void run() {
        XLog.tag(TAG).i("yuv thread running");
        byte[] headbuf = new byte[HEADER_SIZE];


        while(mbIsRun == true) {
            try {
                if(mSendbackSocket == null) {

                    ConnectToL1BG();
                    continue;
                }

                int datalen = ReadDatapackage(mSendbackSocket,headbuf, mSendbackBuffer);

                // Closing and nulling the socket makes the next pass run the port scan again.
                if(datalen < 0)	{
                    try {
                        mSendbackSocket.close();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        XLog.tag(TAG).i(Log.getStackTraceString(ex));
                    }

                    mSendbackSocket = null;

                    continue;
                }

                //计算延迟时间
                int nCurTime = (int)(System.currentTimeMillis() % 10000000L);
                int ncost = nCurTime - ByteUtils.readInt(headbuf, 4);
                mnRecvCostSum += ncost;
                mnRecvCount++;
                mnRecvCostCount++;

                //每300帧打印一次延迟时间
                if(mnRecvCostCount >= 300) {
                    // Example: a sum of 12,000 ms over 300 packets logs 40.00 ms.
                    float favg = mnRecvCostSum / (float) mnRecvCostCount;
                    XLog.tag(TAG).i("YUV sendback %d avg cost : %.2f ms", mnRecvCount, favg);

                    mnRecvCostCount = 0;
                    mnRecvCostSum = 0;
                }

                if(mReceiveCallback != null)
                    mReceiveCallback.onDataReceived(headbuf,mSendbackBuffer, datalen);

            } catch(Exception ex) {
                ex.printStackTrace();
                XLog.tag(TAG).i(Log.getStackTraceString(ex));
            }
        }

        XLog.tag(TAG).i("Exit recv thread");

    }


}
