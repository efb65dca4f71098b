/*
 * Stand-in for the car's vehicle-data process "Echo" (velsavo.com.echo.Echo, started through
 * app_process), not part of the app. Key/value server on the first free port from 43860 (up to
 * 43869), as L1EchoControl uses it: a request is SocketUtils.sendFrame's 16-byte header (body
 * length at 0, command at 4, big-endian) and the body; the answer is what SocketUtils.readFrame
 * reads, a 4-byte big-endian length and the text. Commands are EchoCommand ordinals: vehicle info (0)
 * answers the vehicle value of the key ("" for an unknown key), Setting (1) keeps "key;value" and
 * answers the kept value. Broadcast server on the first
 * free port from 43960: every event line goes to each client as one readFrame frame.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class Echo extends Car.Proc {
    /** The Echo version this stands in for, when the installed package names none. */
    static final String VERSION = "10025";
    static final int KEY_VALUE_PORT = 43860, BROADCAST_PORT = 43960;
    static final int VEHICLE_INFO = 0, SETTING = 1;

    final String version;
    final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    ServerSocket keyValue, broadcast;

    Echo(String version) {
        this.version = version;
    }

    void start() throws IOException {
        keyValue = Car.bindFirst(KEY_VALUE_PORT);
        broadcast = Car.bindFirst(BROADCAST_PORT);
        Car.log(name, "Echo " + version + ": key/value port " + keyValue.getLocalPort() + ", broadcast port "
                + broadcast.getLocalPort());
        Car.accept(keyValue, s -> {
            clients.add(s);
            Car.thread(() -> serve(s));
        });
        Car.accept(broadcast, clients::add);
    }

    void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] header = new byte[16];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header);
                int len = h.getInt(), cmd = h.getInt();
                byte[] body = new byte[Math.max(len, 0)];
                in.readFully(body);
                String answer = answer(cmd, new String(body, StandardCharsets.UTF_8));
                synchronized (s) {
                    s.getOutputStream().write(frame(answer));
                }
            }
        } catch (IOException ended) {
            clients.remove(s);
            Car.close(s);
        }
    }

    String answer(int cmd, String body) {
        if (cmd == VEHICLE_INFO) {
            if (body.equals("Ver")) return version;
            String v = car.vehicle.get(body);
            return v == null || body.startsWith("prop.") ? "" : v;
        }
        if (cmd == SETTING) {
            int semi = body.indexOf(';');
            if (semi <= 0) return "";
            car.settings.put(body.substring(0, semi), body.substring(semi + 1));
            Car.log(name, "setting " + body);
            return body.substring(semi + 1);
        }
        return "";
    }

    /** Sends the line to every broadcast client; returns how many it reached. */
    int broadcast(String line) {
        int n = 0;
        byte[] f = frame(line);
        for (Socket s : clients) {
            if (s.getLocalPort() != broadcast.getLocalPort()) continue;
            try {
                synchronized (s) {
                    s.getOutputStream().write(f);
                }
                n++;
            } catch (IOException gone) {
                clients.remove(s);
                Car.close(s);
            }
        }
        return n;
    }

    static byte[] frame(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array();
    }

    void stop() {
        Car.close(keyValue, broadcast);
        Car.close(clients.toArray(new Socket[0]));
        clients.clear();
        car.procs.remove(this);
        Car.log(name, "stopped");
    }
}
