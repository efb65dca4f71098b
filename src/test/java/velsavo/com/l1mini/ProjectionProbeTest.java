/*
 * Runs the projection probe inside the test JVM and checks the rules of its helpers. runMain
 * installs a SecurityManager that turns System.exit into an exception and captures stdout, so
 * ProjectionDiagnosticsMain.main can finish and its output and exit status can be checked. records
 * parses every line that starts with '{' as a JSON record. The two whole-run tests compare that
 * count with the line count, which shows that every line is a record. The other tests call
 * ProjectionProbeSupport and ProjectionReadOnlyProbe directly, with real sh processes for quoting
 * and timeouts, and with a recording Sink and Robolectric's clock for the step budget.
 */
package velsavo.com.l1mini;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The projection probe (ProjectionDiagnosticsMain, a command of its own) run on this
 * machine, its shell commands included (dumpsys, cmd, settings, getprop are missing here and are
 * recorded as such), and the rules of ProjectionProbeSupport and ProjectionReadOnlyProbe.
 */
public class ProjectionProbeTest extends AppTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards, so log files from one run are
     * never picked up by another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Traps System.exit so the probe's exit does not end the test run. */
    @SuppressWarnings("removal")
    static final class ExitTrap extends SecurityManager {
        /**
         * Holds the code from the last trapped exit, and stays null when main returns without
         * calling System.exit, which the rejected-log-name case checks.
         */
        Integer status;
        /**
         * Every other permission check passes, so installing this manager does not block the
         * probe's file, process or reflection work; only exit is intercepted.
         */
        @Override public void checkPermission(Permission perm) {}
        @Override public void checkPermission(Permission perm, Object context) {}
        @Override public void checkExit(int code) {
            status = code;
            // Throwing stops System.exit before the JVM halts; the exception unwinds out of main
            // and runMain swallows it.
            throw new SecurityException("exit " + code);
        }
    }

    /** Runs main with stdout/stderr captured; returns {stdout, exit status or null}. */
    @SuppressWarnings("removal")
    private static Object[] runMain(String... args) {
        // The current streams and manager are saved so the finally block can restore them even
        // when main throws; a trap left in place would turn every later exit in the run into an
        // exception.
        PrintStream out = System.out, err = System.err;
        SecurityManager old = System.getSecurityManager();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        ExitTrap trap = new ExitTrap();
        System.setOut(new PrintStream(captured, true));
        // stderr goes to a discarded buffer, so only stdout is compared by the callers.
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        System.setSecurityManager(trap);
        try {
            ProjectionDiagnosticsMain.main(args);
        } catch (SecurityException exited) {
            // the trapped System.exit
        } finally {
            // Restoring the manager first means the exit trap is gone before anything else runs on
            // the original streams.
            System.setSecurityManager(old);
            System.setOut(out);
            System.setErr(err);
        }
        // Index 0 is the UTF-8 stdout text; index 1 is the trapped exit code, or null if exit was
        // never called.
        return new Object[] {new String(captured.toByteArray(), StandardCharsets.UTF_8), trap.status};
    }

    private static List<JSONObject> records(String lines) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String line : lines.split("\n")) {
            // Lines such as the PROJECTION_PROBE_STARTED banner are skipped; a '{' line that is
            // not valid JSON makes JSONObject throw and fails the test.
            if (line.startsWith("{")) out.add(new JSONObject(line));
        }
        return out;
    }

    // The probe runs with a run name, a source and a log file; every branch is recorded.
    @Test
    public void probeWritesEveryBranchToItsLogAndExitsZero() throws Exception {
        File log = new File(tmp.getRoot(), "projection_probe_t1.txt");
        Object[] result = runMain("run1", "test", log.getPath());
        // With a log path, stdout carries only the single start line naming the absolute log path,
        // and all records go to the file.
        assertEquals("PROJECTION_PROBE_STARTED " + log.getAbsolutePath() + "\n", result[0]);
        assertEquals(Integer.valueOf(0), result[1]);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(ProjectionProbeSupport.helperCompleted(text));
        List<JSONObject> records = records(text);
        // Equal counts mean that every line of the log parsed as a record, with no stray text
        // between them.
        assertEquals(text.split("\n").length, records.size());
        assertEquals("BEGIN", records.get(0).getString("branch"));
        JSONObject end = records.get(records.size() - 1);
        assertEquals("END", end.getString("branch"));
        assertEquals("COMPLETE", end.getString("status"));
        List<String> branches = new ArrayList<>();
        for (JSONObject r : records) {
            assertEquals("run1", r.getString("run"));
            assertEquals("test", r.getString("source"));
            assertTrue(r.getBoolean("readOnly"));
            branches.add(r.getString("branch"));
        }
        assertTrue(branches.contains("context.looper"));
        assertTrue(branches.contains("test.api.references"));
        // Each COMMANDS entry, keyed by its first element, must show up as a command.<key> branch,
        // so adding a command needs no change here.
        for (String[] command : ProjectionDiagnosticsMain.COMMANDS) {
            assertTrue(command[0], branches.contains("command." + command[0]));
        }
        // dumpsys is not on this machine: the shell says so and exits 127, recorded as EXIT_ERROR.
        JSONObject dump = records.get(branches.indexOf("command.display.before"));
        assertEquals("EXIT_ERROR", dump.getString("status"));
        assertEquals(127, dump.getJSONObject("data").getInt("exitCode"));
        assertTrue(dump.getJSONObject("data").getString("output").contains("not found"));
        JSONObject identity = records.get(branches.indexOf("command.identity.shell"));
        // This command succeeds on this machine, and its captured output is expected to carry a
        // uid= field.
        assertTrue(identity.getJSONObject("data").getString("output").contains("uid="));
    }

    // Without a log path the records go to standard output; a wrong log name writes nothing.
    @Test
    public void probeWithoutLogPrintsRecordsAndRejectsOtherLogNames() throws Exception {
        // With no arguments, the first record must carry the run name manual and the source
        // isolated, and the records come on stdout.
        Object[] result = runMain();
        assertEquals(Integer.valueOf(0), result[1]);
        List<JSONObject> records = records((String) result[0]);
        assertEquals(((String) result[0]).split("\n").length, records.size());
        assertEquals("manual", records.get(0).getString("run"));
        assertEquals("isolated", records.get(0).getString("source"));
        assertTrue(ProjectionProbeSupport.helperCompleted((String) result[0]));

        File bad = new File(tmp.getRoot(), "probe.txt");
        // probe.txt does not match the projection_probe_<tag>.txt form accepted in the first test,
        // so the probe prints one output-error line and creates no file.
        result = runMain("run2", "test", bad.getPath());
        assertEquals("PROJECTION_PROBE_OUTPUT_ERROR java.lang.IllegalArgumentException: "
            + "Invalid diagnostic log name\n", result[0]);
        // null means main returned on this error path without calling System.exit.
        assertEquals(null, result[1]);
        assertFalse(bad.exists());
    }

    // status checks timeout, denial, missing API, exit code, unsupported, empty, in order.
    @Test
    public void statusChecksInOrder() {
        // Timeout is checked first, so even a denial text gives TIMEOUT; denial is checked before
        // a missing API, so the mixed text gives DENIED. Unrecognised text with exit 1 is
        // EXIT_ERROR, and the same text with exit 0 is UNSUPPORTED_OR_NOT_FOUND; whitespace only
        // is EMPTY.
        assertEquals("TIMEOUT", ProjectionProbeSupport.status("Permission denied", 1, true));
        assertEquals("DENIED", ProjectionProbeSupport.status("SecurityException: NoSuchMethodException", 1, false));
        assertEquals("UNAVAILABLE_API", ProjectionProbeSupport.status("java.lang.ClassNotFoundException: x", 1, false));
        assertEquals("EXIT_ERROR", ProjectionProbeSupport.status("Can't find service: x", 1, false));
        assertEquals("UNSUPPORTED_OR_NOT_FOUND", ProjectionProbeSupport.status("Can't find service: x", 0, false));
        assertEquals("EMPTY", ProjectionProbeSupport.status(" \n", 0, false));
        assertEquals("OK", ProjectionProbeSupport.status("Display 0:", 0, false));
    }

    // displayReferences reads the three forms in first-seen order, once each, within caps.
    @Test
    public void displayReferencesFormsOrderAndCaps() {
        // Expected [3, 0, 2]: mDisplayId=3, displayId: 0 and Display 2: each give one id in
        // first-seen order. mDisplayId 3 adds no second 3, and Display 4 without a colon,
        // xdisplayId=5, 70000 and 99999999999 are not taken.
        assertEquals(Arrays.asList(3, 0, 2), new ArrayList<>(ProjectionProbeSupport.displayReferences(
            "mDisplayId=3 displayId: 0 Display 2: mDisplayId 3 Display 4 xdisplayId=5 "
                + "displayId=70000 displayId=99999999999")));
        StringBuilder many = new StringBuilder();
        // Forty distinct ids go in, but only the first 32 come out, which shows the count cap.
        for (int i = 0; i < 40; i++) many.append("displayId=").append(i).append('\n');
        LinkedHashSet<Integer> first32 = new LinkedHashSet<>();
        for (int i = 0; i < 32; i++) first32.add(i);
        assertEquals(first32, ProjectionProbeSupport.displayReferences(many.toString()));
    }

    // Capture keeps head and tail with the truncation marker between; capacity is at least 64.
    @Test
    public void captureKeepsHeadAndTail() {
        // Worked numbers: 50 a plus 30 b is 80 and fits in 100. Adding 30 c makes 110 seen, which
        // keeps a head of 50 a and a tail of the last 50 (20 b and 30 c) with the marker between
        // them.
        ProjectionProbeSupport.Capture capture = new ProjectionProbeSupport.Capture(100);
        capture.append(fill('a', 50), 50);
        capture.append(fill('b', 30), 30);
        assertEquals(new String(fill('a', 50)) + new String(fill('b', 30)), capture.text());
        capture.append(fill('c', 30), 30);
        assertTrue(capture.truncated());
        assertEquals(110, capture.seen());
        assertEquals(new String(fill('a', 50)) + "\n[PROBE_OUTPUT_TRUNCATED; head+tail]\n"
            + new String(fill('b', 20)) + new String(fill('c', 30)), capture.text());

        // A capacity of 10 is raised to the 64 floor, so 64 characters fit without truncation.
        ProjectionProbeSupport.Capture small = new ProjectionProbeSupport.Capture(10);
        small.append(fill('d', 64), 64);
        assertFalse(small.truncated());
        assertEquals(new String(fill('d', 64)), small.text());
    }

    private static char[] fill(char c, int n) {
        char[] value = new char[n];
        Arrays.fill(value, c);
        return value;
    }

    // failure unwraps reflective and executor wrappers and is cut to 1600 chars; clipped
    // marks what it cuts; helperCompleted wants END and COMPLETE on one line; quote is sh-safe.
    @Test
    public void failureClippedHelperCompletedAndQuote() throws Exception {
        // Both the InvocationTargetException and the ExecutionException wrappers are peeled to
        // reach the root cause, which is rendered as class name, colon and message.
        assertEquals("java.lang.SecurityException: no", ProjectionProbeSupport.failure(
            new InvocationTargetException(new ExecutionException(new SecurityException("no")))));
        // A missing message is rendered as the word null.
        assertEquals("java.lang.IllegalStateException: null",
            ProjectionProbeSupport.failure(new IllegalStateException()));
        // A 2000-character message is cut so that the whole string, class prefix included, is
        // exactly 1600 characters long.
        assertEquals(1600, ProjectionProbeSupport.failure(
            new RuntimeException(new String(fill('x', 2000)))).length());

        assertEquals("abc", ProjectionReadOnlyProbe.clipped("abc", 3));
        // clipped keeps the first max characters and appends " [TRUNCATED]" only when the text is
        // longer than max.
        assertEquals("abc [TRUNCATED]", ProjectionReadOnlyProbe.clipped("abcd", 3));

        // CRLF endings are accepted. END and COMPLETE must be on one line, so an END record with
        // another status fails, and so does a COMPLETE on a different line.
        assertTrue(ProjectionProbeSupport.helperCompleted("x\r\n{\"branch\":\"END\",\"status\":\"COMPLETE\"}\r\n"));
        assertFalse(ProjectionProbeSupport.helperCompleted("{\"branch\":\"END\",\"status\":\"ERROR\"}"));
        assertFalse(ProjectionProbeSupport.helperCompleted(
            "{\"branch\":\"END\",\"status\":\"OK\"}\n{\"branch\":\"x\",\"status\":\"COMPLETE\"}"));

        String value = "it's a $HOME `x`";
        // Each ' is replaced by '\'' and the whole value is wrapped in single quotes, so $HOME and
        // the backticks stay literal. The printf run shows sh hands back the exact string.
        assertEquals("'it'\\''s a $HOME `x`'", ProjectionProbeSupport.quote(value));
        Process sh = new ProcessBuilder("sh", "-c", "printf %s " + ProjectionProbeSupport.quote(value)).start();
        // The arguments are a 5000 ms timeout and a 1024-character capture.
        ProjectionProbeSupport.Result result = ProjectionProbeSupport.read(sh, 5000L, 1024);
        assertEquals(value, result.output);
        assertEquals(0, result.exit);
    }

    // read stops waiting at its timeout, destroys the child and keeps what it had read.
    @Test
    public void readTimesOutAndDestroysTheChild() throws Exception {
        // exec replaces the shell with sleep, so destroying the process ends the sleeper itself
        // rather than leaving it running as a separate child.
        Process sh = new ProcessBuilder("sh", "-c", "echo early; exec sleep 20").start();
        ProjectionProbeSupport.Result result = ProjectionProbeSupport.read(sh, 300L, 1024);
        assertTrue(result.timeout);
        assertEquals(-1, result.exit);
        // When the timeout fires, exit is -1, but the output read before it is kept.
        assertEquals("early\n", result.output);
        assertTrue(result.elapsed < 5000L);
        // waitFor returning true shows the child really ended after read destroyed it.
        assertTrue(sh.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** A sink that keeps every record as {label, status, detail}. */
    private static final class Records implements ProjectionReadOnlyProbe.Sink {
        final List<String[]> list = new ArrayList<>();
        /**
         * Synchronized so appends stay consistent if the probe records from more than one thread;
         * String.valueOf turns a null detail into "null".
         */
        @Override public synchronized void record(String label, String status, long elapsed, Object detail) {
            list.add(new String[] {label, status, String.valueOf(detail)});
        }
        List<String> labels() {
            List<String> out = new ArrayList<>();
            for (String[] r : list) out.add(r[0]);
            return out;
        }
    }

    // collect writes one record per step, then the closing references record.
    @Test
    public void collectRecordsEachStepOnceThenReferences() {
        Records sink = new Records();
        new ProjectionReadOnlyProbe(RuntimeEnvironment.getApplication(), "s", sink).collect(true);
        List<String> labels = sink.labels();
        // Twenty-five records with 25 distinct labels means no step was recorded twice.
        assertEquals(25, labels.size());
        assertEquals(25, new LinkedHashSet<>(labels).size());
        assertEquals("s.identity", labels.get(0));
        assertEquals("s.activity-token.android.app.ActivityTaskManager", labels.get(4));
        String[] last = sink.list.get(24);
        assertEquals("s.references", last[0]);
        assertEquals("OBSERVATION_ONLY", last[1]);
        assertTrue(last[2], last[2].startsWith("idReferences=[0]; requestedIds=[0, 1]"));
        assertEquals(Arrays.asList("s.api.displays.all", "OK"), Arrays.asList(sink.list.get(1)).subList(0, 2));
        // The application context is not an activity, so the activity-token step reports
        // NO_ACTIVITY_CONTEXT as its detail.
        assertEquals("NO_ACTIVITY_CONTEXT", sink.list.get(4)[2]);
    }

    // Steps reached after the 18 s budget are only recorded as skipped; references still close.
    @Test
    public void collectSkipsStepsPastTheBudget() {
        Records sink = new Records();
        ProjectionReadOnlyProbe probe = new ProjectionReadOnlyProbe(RuntimeEnvironment.getApplication(), "s", sink);
        // Moving Robolectric's clock 18 s past construction uses up the budget before collect
        // starts, so it is measured from when the probe was built.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(18));
        probe.collect(false);
        // With false, seven steps are reached, and each is recorded as skipped, followed by the
        // references record.
        assertEquals(8, sink.list.size());
        for (String[] r : sink.list.subList(0, 7)) assertEquals(r[0], "SKIPPED_BUDGET", r[1]);
        assertEquals("s.references", sink.list.get(7)[0]);
        // No step ran, so idReferences is empty, while requestedIds still lists [0, 1].
        assertTrue(sink.list.get(7)[2].startsWith("idReferences=[]; requestedIds=[0, 1]"));
    }
}
