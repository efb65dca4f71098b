package velsavo.com.l1mini;

import android.content.Context;
import android.util.Base64;

import com.elvishew.xlog.XLog;
import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Singleton ADB client for the car's own adbd on 127.0.0.1:5555. The RSA key pair is made once
 * and kept as adbkey / adbkey.pub in the app's files folder; a key the daemon does not know is
 * offered to it, and the car asks the user to allow it. Init connects once and keeps the
 * connection; each command runs on it as a "shell:" stream, on a worker thread with a time
 * limit. When opening a stream fails the connection is dropped, so the next Init connects again.
 */
public class ADBHelper {

    static String TAG = "ADBHelper";

    static final String HOST = "127.0.0.1";
    static final int PORT = 5555;
    static final int CONNECT_TIMEOUT = 3000;
    // Covers the user allowing a new key on the car's screen.
    static final int AUTH_TIMEOUT = 10000;
    // Limit for commands whose callers give none: the longest that callers give.
    static final int COMMAND_TIMEOUT = 10000;

    static ADBHelper _inst = new ADBHelper();

    AdbCrypto crypto = null;
    volatile AdbConnection connection = null;

    public static ADBHelper Inst() {
        return _inst;
    }

    /**
     * True once the daemon has accepted the key. False when it cannot be reached, or has not
     * accepted the key within AUTH_TIMEOUT; that attempt is closed and the next call tries anew.
     */
    public synchronized boolean Init(Context context) {
        if (connection != null)
            return true;

        Socket socket = new Socket();
        AdbConnection conn = null;
        try {
            if (crypto == null)
                crypto = loadKeyPair(context.getFilesDir());
            socket.connect(new InetSocketAddress(HOST, PORT), CONNECT_TIMEOUT);
            conn = AdbConnection.create(socket, crypto);
            watchOpens(conn);
            if (conn.connect(AUTH_TIMEOUT, TimeUnit.MILLISECONDS, false)) {
                connection = conn;
                XLog.tag(TAG).i("ADB connected");
                return true;
            }
            XLog.tag(TAG).i("ADB key not accepted in " + AUTH_TIMEOUT + " ms");
        } catch (Exception e) {
            XLog.tag(TAG).i("ADB init error : " + e.toString());
        }
        try {
            if (conn != null)
                conn.close();
            else
                socket.close();
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Runs the command and returns its output trimmed, or "" when there is no connection, the
     * stream cannot be opened or it is not closed within COMMAND_TIMEOUT.
     */
    public String SendCommandAndGetResult(String cmd) {
        return SendCommandAndGetResult(cmd, COMMAND_TIMEOUT, 1);
    }

    /**
     * Runs the command up to tries times, each waiting at most timeoutMs for the stream to
     * close, and returns the output of the first try that ends in time, trimmed; "" when none
     * does.
     */
    public String SendCommandAndGetResult(final String cmd, int timeoutMs, int tries) {
        for (int i = 0; i < tries; i++) {
            final AdbConnection conn = connection;
            if (conn == null) {
                XLog.tag(TAG).i("ADB not connected : " + cmd);
                break;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    runShell(conn, cmd, out);
                    return null;
                }
            });
            Thread thread = new Thread(task, TAG);
            thread.setDaemon(true);
            thread.start();
            try {
                waitFor(task, thread, timeoutMs);
                return text(out);
            } catch (TimeoutException e) {
                // Interrupts the reader, which closes its stream.
                task.cancel(true);
                XLog.tag(TAG).i("Command timeout : " + cmd + " try " + (i + 1));
            } catch (ExecutionException e) {
                XLog.tag(TAG).i("Command error : " + cmd + " : " + e.getCause());
            } catch (InterruptedException e) {
                task.cancel(true);
                Thread.currentThread().interrupt();
                break;
            }
        }
        return "";
    }

    /** The stream each worker thread is opening, as adblib's open() registers it. */
    static final Map<Thread, AdbStream> opening = new ConcurrentHashMap<Thread, AdbStream>();

    /**
     * adblib 1.3's open() waits for the daemon's answer without looking whether it came already:
     * when the OKAY (and the CLSE of a short command) is handled before that wait, open() waits for
     * good, or throws as if refused. So the stream it registers is kept per thread for waitFor to
     * wake. The throw comes only for a command that ended with no output (killall, am), not for a
     * lost connection, so runShell returns on it.
     */
    static void watchOpens(AdbConnection conn) throws ReflectiveOperationException {
        Field streams = AdbConnection.class.getDeclaredField("openStreams");
        streams.setAccessible(true);
        streams.set(conn, new ConcurrentHashMap<Integer, AdbStream>() {
            @Override
            public AdbStream put(Integer id, AdbStream stream) {
                opening.put(Thread.currentThread(), stream);
                return super.put(id, stream);
            }
        });
    }

    /**
     * Waits up to timeoutMs for the task, waking the stream its thread is opening every 100 ms. An
     * early wake-up does no harm here: output and close are read from the stream's queue.
     */
    static void waitFor(FutureTask<Void> task, Thread thread, int timeoutMs)
            throws InterruptedException, ExecutionException, TimeoutException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                task.get(Math.max(1, Math.min(100, end - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException e) {
                if (System.currentTimeMillis() >= end)
                    throw e;
            }
            AdbStream stream = opening.get(thread);
            if (stream != null) {
                synchronized (stream) {
                    stream.notifyAll();
                }
            }
        }
    }

    /**
     * Starts the command on its own thread and returns at once; its output is only logged.
     */
    public void SendADBCommand(final String cmd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ret = SendCommandAndGetResult(cmd);
                XLog.tag(TAG).i("Command : " + cmd + " ret : " + ret);
            }
        }, TAG).start();
    }

    /**
     * Opens "shell:cmd" and copies everything the shell writes into out until it closes the
     * stream.
     */
    static void runShell(AdbConnection conn, String cmd, ByteArrayOutputStream out) throws Exception {
        AdbStream stream;
        try {
            stream = conn.open("shell:" + cmd);
        } catch (ConnectException e) {
            // Closed with no output before open() looked (see watchOpens): not a lost connection.
            return;
        } catch (IOException | IllegalStateException e) {
            // The connection is gone.
            _inst.dropConnection(conn);
            throw new IOException("open shell failed", e);
        } finally {
            opening.remove(Thread.currentThread());
        }

        try {
            readAll(stream, out);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    static Field queueField = null;
    static Field pendingCloseField = null;

    /**
     * adblib 1.3's AdbStream.read() can throw away the last output, or wait for good, when the
     * close comes right behind it: it looks at the close flags without the lock of its queue.
     * So the queue is read here under that lock, until it is empty and the stream closed. The
     * flags are read before draining, as the payloads are queued before a close is flagged.
     */
    @SuppressWarnings("unchecked")
    static void readAll(AdbStream stream, ByteArrayOutputStream out) throws Exception {
        if (queueField == null) {
            Field pending = AdbStream.class.getDeclaredField("pendingClose");
            pending.setAccessible(true);
            pendingCloseField = pending;
            Field queue = AdbStream.class.getDeclaredField("readQueue");
            queue.setAccessible(true);
            queueField = queue;
        }
        Queue<byte[]> queue = (Queue<byte[]>) queueField.get(stream);
        synchronized (queue) {
            while (true) {
                boolean closed = stream.isClosed() || pendingCloseField.getBoolean(stream);
                byte[] data;
                while ((data = queue.poll()) != null)
                    out.write(data, 0, data.length);
                if (closed)
                    return;
                // Payloads and closes are both signalled on the queue, under its lock.
                queue.wait();
            }
        }
    }

    static String text(ByteArrayOutputStream out) {
        try {
            return out.toString("UTF-8").trim();
        } catch (IOException e) {
            return "";
        }
    }

    synchronized void dropConnection(AdbConnection conn) {
        if (connection != conn)
            return;
        connection = null;
        XLog.tag(TAG).i("ADB connection dropped");
        try {
            conn.close();
        } catch (IOException ignored) {
        }
    }

    static AdbCrypto loadKeyPair(File dir) throws Exception {
        File privateKey = new File(dir, "adbkey");
        File publicKey = new File(dir, "adbkey.pub");
        AdbBase64 base64 = new AdbBase64() {
            @Override
            public String encodeToString(byte[] data) {
                return Base64.encodeToString(data, Base64.NO_WRAP);
            }
        };
        if (privateKey.exists() && publicKey.exists())
            return AdbCrypto.loadAdbKeyPair(base64, privateKey, publicKey);

        AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(base64);
        crypto.saveAdbKeyPair(privateKey, publicKey);
        XLog.tag(TAG).i("ADB key pair made in " + dir);
        return crypto;
    }
}
