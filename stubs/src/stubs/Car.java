/*
 * Stand-in for the car, not part of the app. One program that plays the car's ADB daemon on
 * 127.0.0.1:5555 (AdbDaemon) and runs the shell commands the app sends through it: pm, getprop,
 * am, killall, and app_process, which starts the vehicle-data process Echo (Echo) or the camera
 * process l1bg (Camera) when the Echo package is installed; anything else goes to /bin/sh -c.
 * Storage is the car's /storage/emulated/0 and /data/local/tmp, kept in the host folders given to
 * the constructor. Lines typed on standard input, or given to event(..), are vehicle events:
 * "BSD <left>,<right>" is a blind-spot result for the camera, any other line (LT_ON, RT_OFF,
 * Speed:20, Gear:2, DeepBrake, SWA_L, ...) updates the vehicle data and goes to Echo's broadcast
 * clients. Data files: vehicle.txt and camera-params.txt in the folder -Dstubs.dir (default
 * "stubs").
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Car {
    public static final String CAR_STORAGE = "/storage/emulated/0";
    public static final String CAR_TMP = "/data/local/tmp";
    public static final int ADB_PORT = 5555;
    static final String ECHO_PACKAGE = "velsavo.com.echo";

    final File storage, tmp, dataDir;
    /** Vehicle data and properties from vehicle.txt, changed by events. */
    final Map<String, String> vehicle = new ConcurrentSkipListMap<String, String>();
    /** What the cameras see and their factory parameters, from camera-params.txt. */
    final Map<String, String> cameraData = new HashMap<String, String>();
    /** Settings the app sent to Echo ("key;value"). */
    final Map<String, String> settings = new ConcurrentHashMap<String, String>();
    /** Installed packages: name to {folder, versionCode}. */
    final Map<String, String[]> packages = new ConcurrentHashMap<String, String[]>();
    final List<Proc> procs = new CopyOnWriteArrayList<Proc>();
    final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    AdbDaemon adb;
    int installs = 0;

    /** A process started with app_process under a nice name. */
    abstract static class Proc {
        Car car;
        String name;
        abstract void start() throws IOException;
        abstract void stop();
    }

    public Car() {
        this(new File(CAR_STORAGE), new File(CAR_TMP));
    }

    public Car(File storage, File tmp) {
        this.storage = storage.getAbsoluteFile();
        this.tmp = tmp.getAbsoluteFile();
        this.dataDir = new File(System.getProperty("stubs.dir", "stubs")).getAbsoluteFile();
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    /** Creates the storage folders, reads the data files and opens ADB on 127.0.0.1:5555. */
    public void start() throws IOException {
        storage.mkdirs();
        tmp.mkdirs();
        load(new File(dataDir, "vehicle.txt"), vehicle);
        load(new File(dataDir, "camera-params.txt"), cameraData);
        adb = new AdbDaemon(this);
        adb.start(ADB_PORT);
        log("car", "adb on 127.0.0.1:" + ADB_PORT + ", storage " + storage + ", tmp " + tmp);
    }

    /** Closes ADB and stops every process started on the car. */
    public void stop() {
        if (adb != null) adb.stop();
        for (Proc p : procs) p.stop();
    }

    /**
     * One event line as typed on standard input. Returns how many receivers it reached: broadcast
     * clients of running Echo processes, or for "BSD l,r" the app's receiver (0 while BSD is off).
     */
    public int event(String line) {
        line = line.trim();
        int reached = 0;
        if (line.startsWith("BSD ")) {
            for (Proc p : procs) if (p instanceof Camera) reached += ((Camera) p).bsd(line.substring(4).trim());
        } else if (line.length() > 0) {
            int colon = line.indexOf(':'), under = line.lastIndexOf('_');
            if (colon > 0) vehicle.put(line.substring(0, colon), line.substring(colon + 1));
            else if (under > 0) vehicle.put(line.substring(0, under), line.substring(under + 1));
            else vehicle.put("Event", line);
            for (Proc p : procs) if (p instanceof Echo) reached += ((Echo) p).broadcast(line);
        }
        log("car", "event " + line + " reached " + reached);
        return reached;
    }

    /** Every shell command received, in order. */
    public List<String> commands() {
        return new ArrayList<String>(commands);
    }

    /** Nice names of the processes running now, e.g. l1echo, l1bg. */
    public List<String> processes() {
        List<String> names = new ArrayList<String>();
        for (Proc p : procs) names.add(p.name);
        return names;
    }

    /** The settings Echo keeps from the app's Setting requests. */
    public Map<String, String> settings() {
        return new HashMap<String, String>(settings);
    }

    /** Runs one shell command as adbd's shell does and returns its output. */
    public String shell(String cmd) {
        cmd = cmd.trim();
        commands.add(cmd);
        log("adbd", "$ " + cmd);
        String[] a = cmd.split("\\s+");
        try {
            if (a[0].equals("pm") && a.length > 2) return pm(a);
            if (a[0].equals("getprop") && a.length > 1) return vehicle.getOrDefault("prop." + a[1], "") + "\n";
            if (a[0].equals("am") && a.length > 2 && a[1].matches("start|start-activity|startservice")) return am(a);
            if (a[0].equals("killall") && a.length > 1) return killall(a[1]);
            if (cmd.contains("app_process")) return appProcess(a);
            return sh(cmd);
        } catch (Exception e) {
            return e + "\n";
        }
    }

    String pm(String[] a) throws IOException {
        String last = a[a.length - 1];
        if (a[1].equals("path")) {
            String[] p = packages.get(last);
            return p == null ? "" : "package:" + p[0] + "base.apk\n";
        }
        if (a[1].equals("uninstall")) {
            return packages.remove(last) != null ? "Success\n" : "Failure [DELETE_FAILED_INTERNAL_ERROR]\n";
        }
        if (a[1].equals("install")) {
            File apk = host(last);
            if (!apk.isFile()) return "Error: Unable to open file: " + last + "\n";
            String manifest = new String(readAll(new FileInputStream(apk)), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("package=\"([\\w.]+)\"").matcher(manifest);
            if (!name.find()) return "Failure [INSTALL_PARSE_FAILED_NOT_APK]\n";
            Matcher version = Pattern.compile("versionCode=\"(\\d+)\"").matcher(manifest);
            packages.put(name.group(1), new String[]{"/data/app/" + name.group(1) + "-" + (++installs) + "/",
                    version.find() ? version.group(1) : ""});
            return "Success\n";
        }
        return "Unknown command: " + a[1] + "\n";
    }

    /** The car cannot reach the app's host, so am only says what it would start. */
    String am(String[] a) {
        String target = a[a.length - 1];
        return (a[1].equals("startservice") ? "Starting service: " : "Starting: ") + "Intent { cmp=" + target + " }\n";
    }

    String killall(String name) {
        int n = 0;
        for (Proc p : procs) {
            if (p.name.equals(name)) {
                p.stop();
                n++;
            }
        }
        return n > 0 ? "" : "killall: " + name + ": No such process\n";
    }

    /** nohup app_process -Djava.class.path=... /system/bin --nice-name=NAME CLASS ARGS ... & */
    String appProcess(String[] a) throws IOException {
        String classPath = "", name = null, main = null;
        List<String> args = new ArrayList<String>();
        for (String t : a) {
            if (t.startsWith("-Djava.class.path=")) classPath = t.substring(18);
            else if (t.startsWith("--nice-name=")) name = t.substring(12);
            else if (main == null && name != null) main = t;
            else if (main != null) {
                if (t.startsWith(">") || t.startsWith("2>") || t.equals("&")) break;
                args.add(t);
            }
        }
        String[] echo = packages.get(ECHO_PACKAGE);
        if (main == null || echo == null || !Arrays.asList(classPath.split(":")).contains(echo[0] + "base.apk")) {
            log("adbd", "app_process: class " + main + " not found in " + classPath);
            return "Error: Could not find class '" + main + "'\n";
        }
        Proc p;
        if (main.equals("velsavo.com.echo.Echo")) p = new Echo(echo[1].length() > 0 ? echo[1] : Echo.VERSION);
        else if (main.equals("velsavo.com.echo.RunAVMCameraThread")) p = new Camera(args);
        else return "Error: Could not find class '" + main + "'\n";
        p.car = this;
        p.name = name;
        try {
            p.start();
        } catch (IOException e) {
            p.stop();
            log(name, "exit: " + e);
            return "";
        }
        procs.add(p);
        return "";
    }

    String sh(String cmd) throws Exception {
        cmd = cmd.replace(CAR_STORAGE, storage.getPath()).replace(CAR_TMP, tmp.getPath());
        Process p = new ProcessBuilder("/bin/sh", "-c", cmd).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /** The host file for a path on the car. */
    File host(String carPath) {
        if (carPath.startsWith(CAR_STORAGE)) return new File(storage, carPath.substring(CAR_STORAGE.length()));
        if (carPath.startsWith(CAR_TMP)) return new File(tmp, carPath.substring(CAR_TMP.length()));
        return new File(carPath);
    }

    static void load(File f, Map<String, String> map) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (!line.startsWith("#") && eq > 0) map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /** The first port from base up to base+9 that is free on 127.0.0.1. */
    static ServerSocket bindFirst(int base) throws IOException {
        for (int port = base; port < base + 10; port++) {
            try {
                return bind(port);
            } catch (IOException busy) {
                // taken: try the next
            }
        }
        throw new IOException("no free port from " + base);
    }

    static ServerSocket bind(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        try {
            s.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (IOException e) {
            s.close();
            throw e;
        }
        return s;
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Accepts connections on a daemon thread until the server closes. */
    static void accept(ServerSocket server, Consumer<Socket> client) {
        thread(() -> {
            while (!server.isClosed()) {
                try {
                    client.accept(server.accept());
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    static void close(Closeable... all) {
        for (Closeable c : all) {
            try {
                if (c != null) c.close();
            } catch (IOException ignored) {
            }
        }
    }

    static Thread thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void log(String who, String msg) {
        System.out.println("[" + who + "] " + msg);
    }

    /** Starts the car (args: storage folder and tmp folder, default the car's) and reads events. */
    public static void main(String[] args) throws Exception {
        Car car = args.length >= 2 ? new Car(new File(args[0]), new File(args[1])) : new Car();
        car.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().length() > 0) car.event(line);
        }
        Thread.sleep(Long.MAX_VALUE); // standard input ended: the car runs on until stopped
    }
}
