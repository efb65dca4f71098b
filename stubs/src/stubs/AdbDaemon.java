/*
 * Stand-in for the car's ADB daemon (adbd), not part of the app. Listens on 127.0.0.1:5555 and
 * speaks ADB's wire protocol as adblib's AdbConnection speaks it: 24-byte little-endian headers
 * (command, arg0, arg1, payload length, sum of the payload bytes, command XOR 0xffffffff) and the
 * messages CNXN, AUTH, OPEN, OKAY, WRTE and CLSE. A new connection gets an AUTH token; a signature
 * by a key accepted before connects at once, any other signature gets a new token, and the public
 * key sent after it is accepted the way a driver accepts the prompt on screen (and remembered).
 * OPEN "shell:<command>" is answered OKAY, then the command runs through Car.shell, its output
 * comes as WRTE messages and the stream ends with CLSE.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

class AdbDaemon {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int VERSION = 0x01000000, MAXDATA = 4096;
    static final int TOKEN = 1, SIGNATURE = 2, PUBLIC_KEY = 3;

    final Car car;
    /** Accepted keys as {modulus, exponent}. */
    final List<BigInteger[]> keys = new ArrayList<BigInteger[]>();
    final List<Socket> connections = new ArrayList<Socket>();
    final SecureRandom random = new SecureRandom();
    ServerSocket server;

    AdbDaemon(Car car) {
        this.car = car;
    }

    void start(int port) throws IOException {
        server = Car.bind(port);
        Car.accept(server, s -> {
            synchronized (connections) {
                connections.add(s);
            }
            Car.thread(() -> serve(s));
        });
    }

    void stop() {
        Car.close(server);
        synchronized (connections) {
            Car.close(connections.toArray(new Socket[0]));
        }
    }

    void serve(Socket s) {
        byte[] token = token();
        boolean authorized = false;
        int nextId = 1;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[24];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), len = h.getInt(), sum = h.getInt();
                if (h.getInt() != ~cmd || len < 0 || len > 1 << 20) break;
                byte[] data = new byte[len];
                in.readFully(data);
                if (len > 0 && checksum(data) != sum) continue;
                if (cmd == CNXN) {
                    if (authorized) connected(out);
                    else send(out, AUTH, TOKEN, 0, token);
                } else if (cmd == AUTH && arg0 == SIGNATURE) {
                    authorized = verify(data, token);
                    if (authorized) connected(out);
                    else send(out, AUTH, TOKEN, 0, token = token());
                } else if (cmd == AUTH && arg0 == PUBLIC_KEY) {
                    synchronized (keys) {
                        keys.add(publicKey(data));
                    }
                    Car.log("adbd", "allowed the key of " + new String(data, StandardCharsets.UTF_8).replaceAll("^\\S+\\s*|\0", ""));
                    authorized = true;
                    connected(out);
                } else if (cmd == OPEN && authorized) {
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    int local = nextId++;
                    if (!service.startsWith("shell:")) {
                        send(out, CLSE, 0, arg0, null);
                        continue;
                    }
                    send(out, OKAY, local, arg0, null);
                    Car.thread(() -> {
                        try {
                            write(out, local, arg0, car.shell(service.substring(6)));
                            send(out, CLSE, local, arg0, null);
                        } catch (IOException gone) {
                            // the connection ended
                        }
                    });
                }
            }
        } catch (IOException ended) {
            // the peer went away
        } finally {
            Car.close(s);
            synchronized (connections) {
                connections.remove(s);
            }
        }
    }

    void connected(OutputStream out) throws IOException {
        send(out, CNXN, VERSION, MAXDATA, "device::ro.product.name=car;ro.product.model=car;ro.product.device=car;\0"
                .getBytes(StandardCharsets.UTF_8));
    }

    void write(OutputStream out, int local, int remote, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        for (int off = 0; off < b.length; off += MAXDATA) {
            send(out, WRTE, local, remote, Arrays.copyOfRange(b, off, Math.min(b.length, off + MAXDATA)));
        }
    }

    static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int len = data == null ? 0 : data.length;
        ByteBuffer b = ByteBuffer.allocate(24 + len).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(len).putInt(data == null ? 0 : checksum(data)).putInt(~cmd);
        if (data != null) b.put(data);
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    static int checksum(byte[] data) {
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        return sum;
    }

    byte[] token() {
        byte[] t = new byte[20];
        random.nextBytes(t);
        return t;
    }

    /** True when the signature, opened with an accepted key, ends with the token. */
    boolean verify(byte[] signature, byte[] token) {
        synchronized (keys) {
            for (BigInteger[] k : keys) {
                byte[] m = new BigInteger(1, signature).modPow(k[1], k[0]).toByteArray();
                if (m.length >= token.length
                        && Arrays.equals(Arrays.copyOfRange(m, m.length - token.length, m.length), token)) return true;
            }
        }
        return false;
    }

    /**
     * The key payload is base64 of: word count, n0inv, the modulus as little-endian 32-bit words,
     * R^2 mod n, and the exponent, all little-endian; then " user@host" and a NUL.
     */
    static BigInteger[] publicKey(byte[] payload) {
        String text = new String(payload, StandardCharsets.UTF_8).replace("\0", "").trim();
        int space = text.indexOf(' ');
        byte[] raw = Base64.getMimeDecoder().decode(space > 0 ? text.substring(0, space) : text);
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        int[] n = new int[words];
        for (int i = 0; i < words; i++) n[i] = b.getInt();
        BigInteger modulus = BigInteger.ZERO;
        for (int i = words - 1; i >= 0; i--) {
            modulus = modulus.shiftLeft(32).or(BigInteger.valueOf(n[i] & 0xffffffffL));
        }
        b.position(b.position() + words * 4);
        return new BigInteger[]{modulus, BigInteger.valueOf(b.getInt())};
    }
}
