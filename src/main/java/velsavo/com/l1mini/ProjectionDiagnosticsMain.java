/*
 * Runs one diagnostic pass as a standalone entry point. It picks an output writer and wraps it in
 * a Sink that writes every record as one JSON line. It then walks a fixed sequence of branches: a
 * display dump, looper preparation, a reflective system-context lookup, the API probe, each shell
 * command in COMMANDS, a getprop loop and an identity check. Each branch catches its own
 * exceptions and linkage errors and records them as a status, so one failure never skips later
 * branches. A daemon watchdog kills the process after 70 seconds, and the finally block always
 * exits with code 0 after flushing.
 */
package velsavo.com.l1mini;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Isolated, read-only probe.
 * Failure in one branch is recorded as a value; the pass continues.
 */
public final class ProjectionDiagnosticsMain {
    /**
     * Each row is {branch suffix, shell command}, and the recorded branch becomes "command." plus
     * the suffix. Every row gets a 2500 ms timeout, and only "display.dump" gets the 131072-char
     * capture instead of 32768. All command timeouts together come to 4000 + 14 × 2500 + 4000 +
     * 1500 = 44500 ms, so added rows must still fit under the 70000 ms watchdog.
     */
    static final String[][] COMMANDS = {
        {"display.dump", "dumpsys display"},
        {"display.cmd", "cmd display get-displays"},
        {"activity.displays", "dumpsys activity displays"},
        {"activity.activities", "dumpsys activity activities"},
        {"window.displays", "dumpsys window displays"},
        {"window.windows", "dumpsys window windows"},
        {"surface.ids", "dumpsys SurfaceFlinger --display-id"},
        {"surface.layers", "dumpsys SurfaceFlinger --list"},
        {"binder.list", "service list"},
        {"container.xdja", "dumpsys activity services com.xdja.containerservice"},
        {"container.byd", "dumpsys activity services com.byd.containerservice"},
        {"setting.available", "settings get global fission_bg_xdja_screenprojection_available"},
        {"setting.overlay", "settings get global overlay_display_devices"},
        {"setting.user", "settings get global multi_display_user"}
    };

    private ProjectionDiagnosticsMain() {}

    public static void main(final String[] args) {
        // The run label defaults to "manual" and is clipped to 100 chars. The source label
        // defaults to "isolated" and is clipped to 40, and it also prefixes the API probe's label
        // as source + ".api".
        final String run = args.length == 0 ? "manual" : ProjectionReadOnlyProbe.clipped(args[0], 100);
        final String source = args.length < 2 ? "isolated" : ProjectionReadOnlyProbe.clipped(args[1], 40);
        final PrintWriter out;
        try {
            // Only the file name is checked, not its directory. A name that does not start with
            // "projection_probe_" and end with ".txt" throws into the catch below, so no branch
            // runs at all.
            if (args.length >= 3) {
                File requestedLog = new File(args[2]);
                if (!requestedLog.getName().startsWith("projection_probe_") || !requestedLog.getName().endsWith(".txt")) {
                    throw new IllegalArgumentException("Invalid diagnostic log name");
                }
                final FileOutputStream diagnosticLog = new FileOutputStream(requestedLog);
                out = new PrintWriter(new OutputStreamWriter(diagnosticLog, "UTF-8"), true);
                // This marker with the absolute path is the last line printed to stdout. Closing
                // stdout and stderr afterwards leaves the log file as the only destination for
                // records.
                System.out.println("PROJECTION_PROBE_STARTED " + requestedLog.getAbsolutePath());
                System.out.flush();
                System.out.close();
                System.err.close();
            } else {
                // Autoflush makes each record reach a reader of stdout as soon as it is printed.
                out = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"), true);
            }
        } catch (Exception error) {
            // Setup failed, so this reports on stdout and returns before the watchdog starts and
            // before any record is written.
            System.out.println("PROJECTION_PROBE_OUTPUT_ERROR " + ProjectionProbeSupport.failure(error));
            System.out.flush();
            return;
        }
        // Synchronized so that concurrent callers never interleave characters within a line. Each
        // record carries both wall-clock time and elapsedRealtime, and readOnly is always true. A
        // null data is replaced by JSONObject.NULL so that the "data" key is still written.
        final ProjectionReadOnlyProbe.Sink sink = new ProjectionReadOnlyProbe.Sink() {
            @Override
            public synchronized void record(final String branch, final String status,
                final long elapsedMs, final Object data) {
                try {
                    out.println(new JSONObject()
                        .put("run", run)
                        .put("source", source)
                        .put("time", System.currentTimeMillis())
                        .put("elapsedRealtime", SystemClock.elapsedRealtime())
                        .put("branch", branch)
                        .put("status", status)
                        .put("durationMs", elapsedMs)
                        .put("readOnly", true)
                        .put("data", data == null ? JSONObject.NULL : data));
                } catch (Exception error) {
                    // A plain-text marker keeps a serialization failure visible without throwing
                    // back into the branch that recorded it.
                    out.println("PROJECTION_PROBE_RECORD_ERROR " + error);
                }
            }
        };
        // Sleeps 70000 ms and then kills its own process. The interrupt in the finally block ends
        // this wait after a normal pass, and the daemon flag keeps this thread from holding the
        // process open.
        final Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep(70000L); }
                catch (InterruptedException interrupted) { return; }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, "ProjectionProbe-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            // BEGIN is written first so that a consumer sees the pass start even if a later branch
            // hangs.
            sink.record("BEGIN", "OK", 0L, "schema=1 probeRevision=20261103_1; " +
                "no activation, no window creation, no ID substitution");
            // Takes a display snapshot before the reflective context lookup and the API probe run,
            // with 4000 ms and 131072 chars allowed.
            runCommand(sink, "display.before", "dumpsys display", 4000L, 131072);
            // Prepare a looper only; no message loop is started.
            try {
                // A looper is prepared only when this thread has none. It becomes the main looper
                // if none exists yet, and otherwise a plain thread looper.
                if (Looper.myLooper() == null) {
                    if (Looper.getMainLooper() == null) Looper.prepareMainLooper();
                    else Looper.prepare();
                }
                sink.record("context.looper", "OK", 0L, "Isolated helper only; no message loop started");
            } catch (Exception error) {
                sink.record("context.looper", "ERROR", 0L, ProjectionProbeSupport.failure(error));
            }
            // Stays null if both reflective attempts fail, and the API probe is then built with
            // null.
            Context context = null;
            // Tries currentActivityThread first and falls back to systemMain. A null thread is
            // recorded as NULL and the loop moves on, while the first system context obtained ends
            // the loop.
            for (final String method : new String[] {"currentActivityThread", "systemMain"}) {
                try {
                    final Class<?> activityThread = Class.forName("android.app.ActivityThread");
                    final Method current = activityThread.getDeclaredMethod(method);
                    current.setAccessible(true);
                    final Object thread = current.invoke(null);
                    if (thread == null) {
                        sink.record("context." + method, "NULL", 0L, "");
                        continue;
                    }
                    final Method getSystem = activityThread.getDeclaredMethod("getSystemContext");
                    getSystem.setAccessible(true);
                    context = (Context) getSystem.invoke(thread);
                    sink.record("context." + method, "OK", 0L, context.getClass().getName());
                    break;
                } catch (Exception error) {
                    sink.record("context." + method, "ERROR", 0L, ProjectionProbeSupport.failure(error));
                } catch (LinkageError error) {
                    sink.record("context." + method, "API_LINKAGE_ERROR", 0L,
                        ProjectionProbeSupport.failure(error));
                }
            }
            // Runs after the context lookup so that it receives whichever context was obtained,
            // and it records through the same sink.
            new ProjectionReadOnlyProbe(context, source + ".api", sink).collect(true);
            for (final String[] command : COMMANDS) {
                runCommand(sink, command[0], command[1], 2500L,
                    command[0].equals("display.dump") ? 131072 : 32768);
            }
            // Builds a single shell loop of the form "for k in a b; do printf '%s=' "$k"; getprop
            // "$k"; done", which prints one key=value line per property. Keys are inserted
            // unquoted, so they must contain no shell-special characters.
            final StringBuilder properties = new StringBuilder("for k in");
            for (final String property : ProjectionReadOnlyProbe.PROPERTY_KEYS) {
                properties.append(' ').append(property);
            }
            properties.append("; do printf '%s=' \"$k\"; getprop \"$k\"; done");
            runCommand(sink, "properties.getprop", properties.toString(), 4000L, 16384);
            // Reports the id and the security context of the spawned shell, not of this Java
            // process.
            runCommand(sink, "identity.shell", "id; cat /proc/self/attr/current", 1500L, 4096);
            // helperCompleted looks for this END/COMPLETE record, so it is written only when every
            // branch has been reached.
            sink.record("END", "COMPLETE", 0L,
                "Failures in individual branches do not stop later branches");
        } catch (Exception error) {
            sink.record("END", "ERROR", 0L, ProjectionProbeSupport.failure(error));
        } catch (LinkageError error) {
            sink.record("END", "API_LINKAGE_ERROR", 0L, ProjectionProbeSupport.failure(error));
        } finally {
            // The exit code is always 0 whatever the outcome, so success can only be read from the
            // END record's status.
            watchdog.interrupt();
            out.flush();
            // End the helper once the last record has been flushed.
            System.exit(0);
        }
    }

    /**
     * Runs the command through "sh -c" with stderr merged into stdout, so that denial messages
     * land in the text that status() classifies. idReferences is the set's string form, for
     * example "[0, 2]". If the launch or the read throws, the duration is measured from start
     * instead of being taken from the result.
     */
    static void runCommand(final ProjectionReadOnlyProbe.Sink sink, final String branch,
            final String command, final long timeoutMs, final int captureChars) {
        final long start = SystemClock.elapsedRealtime();
        try {
            final Process process = new ProcessBuilder("sh", "-c", command)
                .redirectErrorStream(true).start();
            final ProjectionProbeSupport.Result result = ProjectionProbeSupport.read(
                process, timeoutMs, captureChars);
            sink.record("command." + branch,
                ProjectionProbeSupport.status(result.output, result.exit, result.timeout),
                result.elapsed, new JSONObject()
                    .put("command", command)
                    .put("exitCode", result.exit)
                    .put("truncated", result.truncated)
                    .put("charactersSeen", result.seen)
                    .put("error", result.error)
                    .put("idReferences", ProjectionProbeSupport.displayReferences(result.output).toString())
                    .put("output", result.output));
        } catch (Exception error) {
            sink.record("command." + branch, "ERROR", SystemClock.elapsedRealtime() - start,
                ProjectionProbeSupport.failure(error));
        } catch (LinkageError error) {
            sink.record("command." + branch, "API_LINKAGE_ERROR",
                SystemClock.elapsedRealtime() - start, ProjectionProbeSupport.failure(error));
        }
    }
}
