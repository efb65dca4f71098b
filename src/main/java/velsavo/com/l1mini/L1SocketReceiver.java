/*
 * Runs a loopback-only TCP server that reads framed messages from local clients and hands each one
 * to every registered handler. Start binds a port and starts an accept thread, and that thread
 * starts one reader thread per client connection. Each message is a 16-byte header followed by a
 * payload whose length comes from the header. The singleton's running flag and handler list are
 * shared by all these threads, and a handler only sees messages read after it was registered.
 */
package velsavo.com.l1mini;

import android.util.Log;

import com.elvishew.xlog.XLog;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class L1SocketReceiver {
    /**
     * Message types travel as the enum ordinals, BSDResult being 0 and Toast 1, so reordering the
     * constants changes the values senders must use.
     */
    public enum MessageType {
        BSDResult,
        Toast
    }

    static final String TAG = "L1SocketReceiver";
    public static final int RECEIVER_SERVER_PORT = 42960;
    public interface MessageHandler {
        /**
         * Called on the client's reader thread; buf is null when the header's length is zero or
         * negative, and bufLen is passed through unchanged.
         */
        public int handleMessage(Socket socket, byte[] _header, int msgType, byte[] buf,int bufLen);
    }
    ArrayList<MessageHandler> _listMsgHandlers = new ArrayList<MessageHandler>();
    ServerSocket _serverSocket = null;
    boolean _bIsRunning = false;

    private static L1SocketReceiver _inst = new L1SocketReceiver();
    public static L1SocketReceiver Inst()
    {
        return _inst;
    }
    private L1SocketReceiver()
    {
    }

    public boolean IsInit()
    {
        return _serverSocket != null;
    }
    public void RegisterHandler(MessageHandler handler)
    {
        _listMsgHandlers.add(handler);
    }

    /**
     * Returns the bound port on success, -1 when no port in the range could be bound, and 1 when
     * the server is already running.
     */
    public int Start()
    {
        if (_serverSocket != null)
            return 1; // Already started

        ServerSocket serverSocket = null;
        int port = RECEIVER_SERVER_PORT;
        // Tries at most ten ports, 42960 through 42969, each bound to loopback only; a bind
        // failure is logged and the next port is tried.
        while (port < RECEIVER_SERVER_PORT + 10)
        {
            try
            {
                serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                // The 500 ms accept timeout makes accept return regularly, so the loop can notice
                // when the running flag has been cleared.
                serverSocket.setSoTimeout(500);
                XLog.tag(TAG).i("STRLEN1 " + port);
                break;
            }
            catch (Exception ex)
            {
                XLog.tag(TAG).i(ex.toString());
                XLog.tag(TAG).i(Log.getStackTraceString(ex));
                port++;
                continue;
            }
        }
        if (serverSocket == null)
            return -1;
        _bIsRunning = true;
        _serverSocket = serverSocket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (_bIsRunning)
                {
                    try
                    {
                        final Socket socket = _serverSocket.accept();
                        XLog.tag(TAG).i(String.format("%s connected",socket.getRemoteSocketAddress().toString()));
                        Thread thread1 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Thread_SocketHandler(socket);
                            }
                        });
                        thread1.start();
                    }
                    catch (SocketTimeoutException ex1)
                    {
                        // Don't log
                        if (!_bIsRunning)
                            break;
                    }
                    catch (Exception ex)
                    {
                        XLog.tag(TAG).i(ex.toString());
                        XLog.tag(TAG).i(Log.getStackTraceString(ex));
                    }
                }
            }
        });
        thread.start();
        return port;
    }
    /**
     * Reads messages from one client until a read fails, a step throws, or the running flag
     * clears, then closes the socket. The payload length is read at offset 0 and the type at
     * offset 4, and the whole header also goes to handlers so they can read further fields.
     */
    void Thread_SocketHandler(Socket socket)
    {
        // One header buffer is reused for every message on this connection, so its contents change
        // after a handler returns.
        byte[] header = new byte[16];
        String addrStr = socket.getRemoteSocketAddress().toString();
        while (_bIsRunning)
        {
            try
            {
                if (!SocketUtils.readFully(socket, header, 16))
                {
                    XLog.tag(TAG).i(String.format("Thread_SocketHandler socket %s read header failed,disconnect", addrStr));
                    socket.close();
                    return;
                }
                int bufLen = ByteUtils.readInt(header,0); // msg len
                int msgType = ByteUtils.readInt(header, 4);

                byte[] buf = null;
                if (bufLen > 0)
                {
                    buf = readPayload(socket, bufLen);
                    if (buf == null)
                    {
                        XLog.tag(TAG).i(String.format("Thread_SocketHandler socket %s read data error,disconnect", addrStr));
                        socket.close();
                        return;
                    }
                }
                // Each handler runs in its own try, so one that throws is logged and the rest
                // still receive the message.
                for (int i=0;i<_listMsgHandlers.size();i++)
                {
                    try {
                        MessageHandler handler = _listMsgHandlers.get(i);
                        handler.handleMessage(socket,header,msgType,buf,bufLen);
                    }
                    catch (Exception ex)
                    {
                        XLog.tag(TAG).i(String.format("Handler %d error : %s", msgType, ex.toString()));
                        XLog.tag(TAG).i(Log.getStackTraceString(ex));
                    }
                }
            }
            catch (Exception ex)
            {
                XLog.tag(TAG).i(String.format("Socket %s error : %s", addrStr, ex));
                XLog.tag(TAG).i(Log.getStackTraceString(ex));
                break;
            }
        }
        try { socket.close(); } catch (Exception ex) { }
    }

    /**
     * Reads exactly len bytes in pieces of at most 8192; for example, len 20000 is read as 8192,
     * 8192 and 3616. The output grows only as bytes arrive, so a large length in a header is not
     * allocated up front. Returns null as soon as one piece cannot be read in full.
     */
    private static byte[] readPayload(Socket socket, int len) throws Exception
    {
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0)
        {
            int count = Math.min(remaining, chunk.length);
            if (!SocketUtils.readFully(socket, chunk, count))
                return null;
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }
}
