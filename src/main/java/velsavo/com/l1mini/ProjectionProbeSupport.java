/*
 * Provides process-reading, classification and formatting helpers for the diagnostic entry point.
 * read starts a daemon thread that drains a child's output into a bounded Capture, while the
 * caller polls exitValue until the child exits or the timeout passes. status maps the captured
 * text and exit code to a label, and displayReferences pulls display ids out of the same text.
 * failure unwraps reflective and executor wrappers into a bounded one-line string, helperCompleted
 * scans JSON-line output for the END/COMPLETE record, and quote wraps a value for sh.
 */
package velsavo.com.l1mini;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers shared by the isolated diagnostic entry point. */
final class ProjectionProbeSupport {
    private ProjectionProbeSupport() {}

    /**
     * Keeps the first capacity/2 chars in head and the latest capacity/2 chars in tail, so memory
     * stays bounded however much output arrives. Capacity is raised to at least 64.
     */
    static final class Capture {
        private final StringBuilder head = new StringBuilder();
        private final StringBuilder tail = new StringBuilder();
        private final int capacity;
        private long seen;
        Capture(final int capacity) { this.capacity = Math.max(64, capacity); }
        /**
         * Example with capacity 100: once head holds 50 chars, 30 more go entirely to tail.
         * Another 30 bring tail to 60, so the first 10 are deleted and the last 50 remain. seen
         * counts every char, including the dropped ones.
         */
        synchronized void append(final char[] value, final int length) {
            seen += length;
            final int headRoom = Math.max(0, capacity / 2 - head.length());
            final int headAppend = Math.min(length, headRoom);
            head.append(value, 0, headAppend);
            if (length > headAppend) tail.append(value, headAppend, length - headAppend);
            final int tailExcess = tail.length() - capacity / 2;
            if (tailExcess > 0) tail.delete(0, tailExcess);
        }
        synchronized long seen() { return seen; }
        /**
         * The truncation marker appears between head and tail only when more chars arrived than
         * the capacity allows.
         */
        synchronized String text() {
            return head.toString() + (truncated()
                ? "\n[PROBE_OUTPUT_TRUNCATED; head+tail]\n" : "") + tail;
        }
        synchronized boolean truncated() { return seen > capacity; }
    }

    /**
     * exit stays -1 when the child never reports an exit, for example after a timeout.
     */
    static final class Result {
        long elapsed;
        long seen;
        boolean timeout;
        boolean truncated;
        String output = "";
        String error = "";
        int exit = -1;
    }

    /**
     * Output is drained on its own thread so that a child with a full pipe cannot stall the exit
     * polling. Polling sleeps 25 ms per round. On timeout or interrupt the child is destroyed and
     * timeout is set.
     */
    static Result read(final Process process, final long timeoutMs, final int captureChars) {
        final Result result = new Result();
        final long start = System.nanoTime();
        final Capture capture = new Capture(captureChars);
        // A one-element array lets the anonymous reader thread hand back its error string.
        final String[] readError = new String[] {""};
        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final java.io.Reader input = new InputStreamReader(
                        process.getInputStream(), "UTF-8");
                    try {
                        final char[] buffer = new char[2048];
                        int count;
                        while ((count = input.read(buffer)) >= 0) {
                            if (count > 0) capture.append(buffer, count);
                        }
                    } finally {
                        input.close();
                    }
                } catch (Exception error) {
                    readError[0] = String.valueOf(error);
                }
            }
        }, "ProjectionProbe-output");
        reader.setDaemon(true);
        reader.start();
        try {
            while (true) {
                try {
                    result.exit = process.exitValue();
                    break;
                } catch (IllegalThreadStateException running) {
                    // Elapsed time uses nanoTime, so wall-clock changes do not affect the timeout.
                    // An already-interrupted caller stops waiting at once.
                    if (Thread.currentThread().isInterrupted() ||
                            (System.nanoTime() - start) / 1000000L >= timeoutMs) {
                        result.timeout = true;
                        process.destroy();
                        break;
                    }
                    Thread.sleep(25L);
                }
            }
            // Gives the reader up to 250 ms to drain output still buffered after the exit.
            reader.join(250L);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so that callers can still see the interruption.
            Thread.currentThread().interrupt();
            result.timeout = true;
            process.destroy();
        } finally {
            // Only close the input stream once the reader thread has finished.
            if (!reader.isAlive()) {
                try { process.getInputStream().close(); } catch (Exception ignored) {}
            }
            // Close failures are ignored because the result no longer depends on these streams.
            try { process.getOutputStream().close(); } catch (Exception ignored) {}
            try { process.getErrorStream().close(); } catch (Exception ignored) {}
        }
        // If the reader outlived the 250 ms join, output that arrives later is not part of this
        // result.
        result.output = capture.text();
        result.truncated = capture.truncated();
        result.seen = capture.seen();
        result.error = readError[0];
        result.elapsed = (System.nanoTime() - start) / 1000000L;
        return result;
    }

    /**
     * The order of checks matters. Timeout comes first, then denial and missing-API text, and both
     * are checked before the exit code, so a nonzero exit with "Permission denied" reports DENIED.
     * Unsupported text counts only after a zero exit: "Can't find service" with exit 0 gives
     * UNSUPPORTED_OR_NOT_FOUND, but with exit 1 gives EXIT_ERROR. Whitespace-only output gives
     * EMPTY.
     */
    static String status(final String output, final int exit, final boolean timeout) {
        if (timeout) return "TIMEOUT";
        final String low = output.toLowerCase(Locale.US);
        if (low.contains("permission denial") || low.contains("permission denied") ||
                low.contains("securityexception") || low.contains("not allowed")) return "DENIED";
        if (low.contains("nosuchmethodexception") || low.contains("classnotfoundexception") ||
                low.contains("nosuchfieldexception")) return "UNAVAILABLE_API";
        if (exit != 0) return "EXIT_ERROR";
        if (low.contains("unknown command") || low.contains("can't find service") ||
                low.contains("no such service") || low.contains("unsupported")) {
            return "UNSUPPORTED_OR_NOT_FOUND";
        }
        return output.trim().length() == 0 ? "EMPTY" : "OK";
    }

    /**
     * Matches forms such as "mDisplayId=3", "displayId: 0" or "Display 2:". Group 1 holds the
     * number from the first alternative and group 2 from the second. The set keeps first-seen
     * order, drops duplicates, stops at 32 ids and skips values above 65535. Digit runs too long
     * for an int are ignored.
     */
    static Set<Integer> displayReferences(final String output) {
        final Set<Integer> ids = new LinkedHashSet<Integer>();
        final Matcher matcher = Pattern.compile(
            "(?:\\bmDisplayId|\\bdisplayId)\\s*[=: ]\\s*(\\d+)|\\bDisplay\\s+(\\d+)\\s*:")
            .matcher(output);
        while (matcher.find() && ids.size() < 32) {
            try {
                final int id = Integer.parseInt(matcher.group(matcher.group(1) == null ? 2 : 1));
                if (id >= 0 && id <= 0xffff) ids.add(id);
            } catch (NumberFormatException ignored) {}
        }
        return ids;
    }

    /**
     * Unwraps nested reflective and executor wrappers, so a SecurityException thrown inside
     * Method.invoke is reported as "java.lang.SecurityException: <message>". A null message prints
     * as "null", and the result is cut to 1600 chars.
     */
    static String failure(Throwable error) {
        while ((error instanceof InvocationTargetException ||
                error instanceof ExecutionException) && error.getCause() != null) {
            error = error.getCause();
        }
        final String value = error.getClass().getName() + ": " + error.getMessage();
        return value.length() <= 1600 ? value : value.substring(0, 1600);
    }

    /**
     * Relies on compact JSON with no spaces after the colons, as the sink's JSONObject lines
     * produce. A line counts only when it has both the END branch and the COMPLETE status.
     */
    static boolean helperCompleted(String output) {
        for (final String line : output.split("\\r?\\n")) {
            if (line.contains("\"branch\":\"END\"") && line.contains("\"status\":\"COMPLETE\"")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each embedded single quote becomes '\'' (close, escaped quote, reopen), so it's becomes
     * 'it'\''s'.
     */
    static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
