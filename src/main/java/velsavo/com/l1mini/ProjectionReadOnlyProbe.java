/*
 * Gathers a read-only snapshot of the device's displays and related system state, and hands each
 * finding to a Sink as one labelled record. collect runs a fixed sequence of steps: each step
 * wraps a Read, runs it on a shared two-thread pool and waits at most one second for it, all under
 * one 18-second deadline counted from construction. Display ids found by public and reflective
 * enumeration build up in shared synchronized sets, so the later DisplayInfo steps query every id
 * seen so far, plus the seeded ids 0 and 1. No step chooses or changes a display; the closing
 * record only lists the ids that were seen.
 */
package velsavo.com.l1mini;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only discovery of display ids, DisplayInfo, activity-token display ids and diagnostics.
 * Each branch runs on a small reader pool under one shared deadline; no display is selected.
 */
final class ProjectionReadOnlyProbe {

    /**
     * Receives exactly one record per step. The label is prefixed with source, the status is a
     * short code such as OK, TIMEOUT or SKIPPED_BUDGET, elapsed is wall time in milliseconds, and
     * detail is a JSON value or text.
     */
    interface Sink {
        void record(String label, String status, long elapsedMillis, Object detail);
    }

    /**
     * Body of one step, run on a reader thread. Anything it throws is turned into a failure record
     * by step rather than stopping collect.
     */
    interface Read {
        Object get() throws Exception;
    }

    // Two daemon reader threads with a two-slot queue, so blocked Binder calls cannot stall the caller.
    private static final ThreadPoolExecutor READERS = new ThreadPoolExecutor(
            2, 2, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2),
            new ThreadFactory() { public Thread newThread(Runnable r) {
                // Daemon threads do not keep the process alive if a reader stays blocked inside a
                // call that ignores interruption.
                Thread t = new Thread(r, "ProjectionProbe-api"); t.setDaemon(true); return t; }});
    static {
        // Lets idle readers exit after 15 seconds, so the static pool holds no threads between
        // probes.
        READERS.allowCoreThreadTimeOut(true);
    }

    /**
     * Each key is read separately through SystemProperties.get. A key that fails is recorded as
     * failure text and the other keys are still read.
     */
    static final String[] PROPERTY_KEYS = {
            "ro.vehicle.type", "ro.vehicle.type.value", "ro.build.display.id",
            "ro.build.fingerprint", "ro.build.version.incremental", "ro.build.version.sdk",
            "ro.product.board", "ro.product.name", "ro.board.platform", "ro.hardware",
            "ro.build.system.fission_single_os", "ro.build.type.1for2", "ro.build.car.series",
            "ro.build.car.type", "sys.car.protocol", "persist.sys.protocol.record",
            "sys.boot_completed", "persist.sys.ui_style"
    };

    /**
     * Looked up one by one in api.packages. A package that is not installed becomes a per-package
     * failure entry, not a failed step.
     */
    static final String[] PACKAGES = {
            "com.xdja.containerservice", "com.byd.containerservice", "com.xdja.clusterdemo",
            "com.byd.automap", "com.byd.launchermap", "com.byd.naviauto",
            "com.byd.mecanum.dashboard"
    };

    private final Context context;
    private final String source;
    private final Sink sink;
    /**
     * One budget for the whole probe, fixed at construction. A probe object is therefore meant for
     * a single collect run; steps reached after 18 seconds are only recorded as skipped.
     */
    private final long deadline = SystemClock.elapsedRealtime() + 18_000L;
    /**
     * Insertion-ordered ids to query for DisplayInfo. It is synchronized because reader threads
     * add to it while the caller takes snapshots.
     */
    private final Set<Integer> ids = Collections.synchronizedSet(new LinkedHashSet<Integer>());
    /**
     * Only the ids actually returned by an enumeration, without the seeded 0 and 1. It is reported
     * as idReferences, next to the requested ids.
     */
    private final Set<Integer> enumeratedIds = Collections.synchronizedSet(new LinkedHashSet<Integer>());

    ProjectionReadOnlyProbe(Context context, String source, Sink sink) {
        this.context = context; this.source = source; this.sink = sink;
        // Seeding 0 and 1 means the DisplayInfo steps still have ids to query when every
        // enumeration fails or returns nothing.
        ids.add(0); ids.add(1);
    }

    /**
     * Steps run strictly one after another, and their order matters. The display enumerations must
     * run before displayInfo so the snapshot it iterates already holds their ids. With
     * includeReflection false, only the public-API and activity-token steps run before the
     * reference summary.
     */
    void collect(boolean includeReflection) {
        step("identity", new Read() { public Object get() throws Exception {
            JSONObject o = new JSONObject();
            o.put("uid", android.os.Process.myUid()); o.put("pid", android.os.Process.myPid());
            o.put("sdk", Build.VERSION.SDK_INT); o.put("buildDisplay", Build.DISPLAY);
            o.put("fingerprint", Build.FINGERPRINT); o.put("abis", new JSONArray(Build.SUPPORTED_ABIS));
            // Reads the calling process's SELinux context from procfs.
            o.put("domain", readFile("/proc/self/attr/current"));
            o.put("context", context == null ? "none" : context.getClass().getName());
            if (context != null) o.put("package", context.getPackageName());
            return o; }});
        step("api.displays.all", new Read() { public Object get() throws Exception {
            return publicDisplays(null); }});
        step("api.displays.presentation", new Read() { public Object get() throws Exception {
            return publicDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION); }});
        step("api.context.window", new Read() { public Object get() throws Exception {
            requireContext();
            JSONObject o = new JSONObject();
            o.put("resourceMetrics", context.getResources().getDisplayMetrics().toString());
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            o.put("windowDefault", describe(wm.getDefaultDisplay()));
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                o.put("taskId", activity.getTaskId());
                View decor = activity.getWindow().peekDecorView();
                o.put("decorPresent", decor != null);
                o.put("decorAttached", decor != null && decor.isAttachedToWindow());
                // A null or detached decor view makes describe record NULL_OR_FILTERED instead of
                // throwing.
                o.put("decorDisplay", describe(decor == null ? null : decor.getDisplay()));
            }
            o.put("contextIsNotWindowProof", true);
            return o; }});

        // Three separate service getters are tried. Each records its own result, so whichever of
        // these classes exist on the device report a display id and the others record a failure.
        activityToken("android.app.ActivityTaskManager", "getService");
        activityToken("android.app.ActivityManager", "getService");
        activityToken("android.app.ActivityManagerNative", "getDefault");

        if (!includeReflection) {
            sink.record(source + ".references", "OBSERVATION_ONLY", 0L,
                    "idReferences=" + snapshotEnumeratedIds() + "; requestedIds=" + snapshotIds() +
                    "; legacyProductionTargetUnchanged=1; no display is selected");
            return;
        }
        step("reflection.global.ids", new Read() { public Object get() throws Exception {
            Object g = callStatic("android.hardware.display.DisplayManagerGlobal", "getInstance");
            // The returned array is capped at 24 entries by remember; ids beyond that cap are not
            // added to the shared sets either.
            return remember(invokeIds(g)); }});
        step("reflection.binder.ids", new Read() { public Object get() throws Exception {
            return remember(invokeIds(displayService())); }});
        // The global instance is read first, then the Binder stub. Both iterate the same id
        // snapshot, so their results can be compared entry by entry.
        displayInfo(false); displayInfo(true);
        step("reflection.properties", new Read() { public Object get() throws Exception {
            JSONObject o = new JSONObject();
            Method m = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class);
            for (String key : PROPERTY_KEYS) {
                try { o.put(key, m.invoke(null, key)); }
                catch (Exception e) { o.put(key, ProjectionProbeSupport.failure(e)); }
            }
            return o; }});
        step("api.settings", new Read() { public Object get() throws Exception {
            requireContext();
            JSONObject o = new JSONObject();
            for (String key : new String[] {
                    "fission_bg_xdja_screenprojection_available",
                    "overlay_display_devices", "multi_display_user"}) {
                try {
                    String value = Settings.Global.getString(context.getContentResolver(), key);
                    o.put("global." + key, value == null ? JSONObject.NULL : value);
                }
                catch (Exception e) { o.put("global." + key, ProjectionProbeSupport.failure(e)); }
                try {
                    String value = Settings.System.getString(context.getContentResolver(), key);
                    o.put("system." + key, value == null ? JSONObject.NULL : value);
                }
                catch (Exception e) { o.put("system." + key, ProjectionProbeSupport.failure(e)); }
            }
            return o; }});
        for (final String name : new String[] {
            "display", "window", "activity", "activity_task", "AutoContainer",
            "auto_container", "AutoContainerNative"
        }) {
            step("binder." + name, new Read() { public Object get() throws Exception {
                IBinder binder = binder(name);
                // ServiceManager.checkService returns null for a name that is not registered, or
                // that is not visible to this caller.
                if (binder == null) return "NOT_FOUND_OR_FILTERED";
                return new JSONObject().put("descriptor", binder.getInterfaceDescriptor())
                        .put("alive", binder.isBinderAlive()); }});
        }
        for (final String name : new String[] {"AutoContainer", "auto_container"}) {
            step("context-service." + name, new Read() { public Object get() throws Exception {
                requireContext();
                Object service = context.getSystemService(name);
                if (service == null) return "NOT_FOUND_OR_UNAVAILABLE";
                JSONObject out = new JSONObject().put("class", service.getClass().getName());
                JSONArray getters = new JSONArray();
                for (Method m : service.getClass().getMethods()) {
                    if (!m.getName().equals("getProjectionDisplayInfo")) continue;
                    JSONObject item = new JSONObject().put("signature", m.toString());
                    // Only no-argument getters are invoked, so no argument or callback is ever
                    // supplied. Other overloads are listed by signature only, and results are
                    // clipped to 4096 characters.
                    if (m.getParameterTypes().length == 0) {
                        try { item.put("result", clipped(String.valueOf(m.invoke(service)), 4096)); }
                        catch (Exception e) { item.put("error", ProjectionProbeSupport.failure(e)); }
                    } else item.put("result", "SKIPPED_ARGUMENT_OR_CALLBACK_CONTRACT");
                    getters.put(item);
                }
                return out.put("projectionGetters", getters); }});
        }
        step("api.packages", new Read() { public Object get() throws Exception {
            requireContext();
            JSONObject o = new JSONObject();
            for (String pkg : PACKAGES) {
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
                    ApplicationInfo app = info.applicationInfo;
                    o.put(pkg, new JSONObject().put("version", info.versionName)
                            .put("versionCode", info.versionCode)
                            .put("uid", app.uid).put("process", app.processName)
                            .put("flags", app.flags));
                } catch (Exception e) { o.put(pkg, ProjectionProbeSupport.failure(e)); }
            }
            o.put("overlayAllowed", Settings.canDrawOverlays(context));
            for (String permission : new String[] {
                    "android.permission.DUMP",
                    "android.permission.SYSTEM_ALERT_WINDOW",
                    "android.permission.READ_FRAME_BUFFER"}) {
                // The value is the raw int from checkCallingOrSelfPermission: 0 means granted and
                // -1 means denied.
                o.put(permission, context.checkCallingOrSelfPermission(permission));
            }
            return o; }});
        step("api.own-tasks", new Read() { public Object get() throws Exception {
            requireContext();
            JSONArray tasks = new JSONArray();
            // getAppTasks lists only this app's own tasks. The displayId is read as a public field
            // through reflection, so an SDK without that field yields failure text for that entry.
            for (ActivityManager.AppTask task : ((ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE)).getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                tasks.put(new JSONObject().put("task", info.id)
                        .put("base", String.valueOf(info.baseActivity))
                        .put("displayId", field(info, "displayId")));
            }
            return tasks; }});
        sink.record(source + ".references", "OBSERVATION_ONLY", 0L,
                "idReferences=" + snapshotEnumeratedIds() + "; requestedIds=" + snapshotIds() +
                "; legacyProductionTargetUnchanged=1; no display is selected");
    }

    /**
     * A null category lists all displays; otherwise only displays in that category are listed. At
     * most 24 entries are returned, and failure entries count toward that cap. An id is stored in
     * both sets before describe runs, so an id whose description fails is still queried later.
     */
    private JSONArray publicDisplays(String category) throws Exception {
        requireContext();
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = category == null ? dm.getDisplays() : dm.getDisplays(category);
        JSONArray array = new JSONArray();
        for (Display display : displays) {
            try { ids.add(display.getDisplayId()); enumeratedIds.add(display.getDisplayId()); array.put(describe(display)); }
            catch (Exception e) { array.put(ProjectionProbeSupport.failure(e)); }
            if (array.length() >= 24) break;
        }
        return array;
    }

    /**
     * Null returns a marker object rather than throwing, because decor-based callers can pass
     * null.
     */
    private JSONObject describe(Display display) throws Exception {
        JSONObject o = new JSONObject();
        if (display == null) return o.put("result", "NULL_OR_FILTERED");
        o.put("id", display.getDisplayId()).put("name", display.getName())
                .put("valid", display.isValid()).put("state", display.getState())
                .put("flags", display.getFlags());
        Point size = new Point(); display.getRealSize(size); o.put("realSize", size.toString());
        DisplayMetrics metrics = new DisplayMetrics(); display.getRealMetrics(metrics);
        o.put("metrics", metrics.toString());
        o.put("text", clipped(display.toString(), 8192));
        // Each getter is looked up by name, so one the platform lacks or hides becomes failure
        // text under its own key and the rest are still read.
        for (String name : new String[] {
                "getType", "getOwnerUid", "getOwnerPackageName", "getUniqueId",
                "getAddress", "getLayerStack"}) {
            try {
                Method m = Display.class.getMethod(name); m.setAccessible(true);
                o.put(name, String.valueOf(m.invoke(display)));
            } catch (Exception e) { o.put(name, ProjectionProbeSupport.failure(e)); }
        }
        return o;
    }

    /**
     * Calls getDisplayInfo(int) for each id in the current snapshot. A failure for one id becomes
     * an error entry, and the remaining ids are still queried.
     */
    private void displayInfo(final boolean binderService) {
        step(binderService ? "reflection.binder.info" : "reflection.global.info",
                new Read() { public Object get() throws Exception {
            Object owner = binderService ? displayService()
                    : callStatic("android.hardware.display.DisplayManagerGlobal", "getInstance");
            Method m = owner.getClass().getMethod("getDisplayInfo", int.class);
            m.setAccessible(true);
            JSONArray infos = new JSONArray();
            for (int id : snapshotIds()) {
                JSONObject item = new JSONObject().put("requestedId", id);
                try {
                    Object info = m.invoke(owner, id);
                    item.put("text", clipped(String.valueOf(info), 8192));
                    if (info != null) {
                        // Each field is read separately through field(), so an absent field gives
                        // failure text instead of losing the whole item.
                        for (String f : new String[] {
                                "displayId", "uniqueId", "name", "type", "flags", "ownerUid",
                                "ownerPackageName", "logicalWidth", "logicalHeight", "state",
                                "layerStack", "address"}) {
                            item.put(f, field(info, f));
                        }
                    }
                } catch (Exception e) { item.put("error", ProjectionProbeSupport.failure(e)); }
                infos.put(item);
            }
            return infos; }});
    }

    private void activityToken(String className, String getter) {
        final String label = "activity-token." + className;
        step(label, new Read() { public Object get() throws Exception {
            if (!(context instanceof Activity)) return "NO_ACTIVITY_CONTEXT";
            // Reads the activity's private token and passes it to getActivityDisplayId. The result
            // is the display this activity itself sits on, which is the meaning of the
            // own-activity-token proof value.
            Field tokenField = Activity.class.getDeclaredField("mToken");
            tokenField.setAccessible(true);
            Object service = callStatic(className, getter);
            Method m = service.getClass().getMethod("getActivityDisplayId", IBinder.class);
            m.setAccessible(true);
            return new JSONObject()
                    .put("displayId", m.invoke(service, tokenField.get(context)))
                    .put("proof", "own-activity-token");
        }});
    }

    /**
     * Runs one Read on the pool and always writes exactly one record, whatever the outcome. The
     * wait is the smaller of one second and the time left. For example, with 400 ms left before
     * the deadline it waits 400 ms, and once the deadline has passed nothing is submitted at all.
     */
    private void step(String label, Read read) {
        long start = SystemClock.elapsedRealtime();
        Future<Object> f = null;
        try {
            if (start >= deadline) {
                sink.record(source + "." + label, "SKIPPED_BUDGET", 0L, "");
                return;
            }
            // The pool holds two threads and a two-slot queue. A task whose wait timed out keeps
            // its thread, or its queue slot, until a thread reaches it, so blocked readers can
            // fill the pool and make later submissions throw RejectedExecutionException.
            f = READERS.submit(new Callable<Object>() {
                public Object call() throws Exception { return read.get(); }});
            // An exception thrown by the Read arrives here wrapped in an ExecutionException and is
            // handled by the generic Exception branch below.
            Object detail = f.get(Math.min(1000L, deadline - start), TimeUnit.MILLISECONDS);
            sink.record(source + "." + label, "OK",
                    SystemClock.elapsedRealtime() - start, detail);
        } catch (TimeoutException timeout) {
            sink.record(source + "." + label, "TIMEOUT",
                    SystemClock.elapsedRealtime() - start,
                    "Reader interrupted; later branches continue");
        } catch (RejectedExecutionException busy) {
            sink.record(source + "." + label, "READER_SATURATED",
                    SystemClock.elapsedRealtime() - start,
                    "At most two blocked Binder reader threads; external channels still run");
        } catch (Exception e) {
            String message = ProjectionProbeSupport.failure(e);
            sink.record(source + "." + label,
                    ProjectionProbeSupport.status(message, -1, false),
                    SystemClock.elapsedRealtime() - start, message);
        } catch (LinkageError e) {
            sink.record(source + "." + label, "API_LINKAGE_ERROR",
                    SystemClock.elapsedRealtime() - start, ProjectionProbeSupport.failure(e));
        } finally {
            // Interrupts a reader that is still running after a timeout or failure so it can free
            // its thread; a call that ignores interruption keeps that thread until it returns.
            if (f != null && !f.isDone()) f.cancel(true);
        }
    }

    /**
     * Wraps the raw display Binder with IDisplayManager.Stub.asInterface, giving a proxy that
     * talks to the service directly instead of through DisplayManagerGlobal.
     */
    private static Object displayService() throws Exception {
        IBinder b = binder("display");
        Method asInterface = Class.forName("android.hardware.display.IDisplayManager$Stub")
                .getMethod("asInterface", IBinder.class);
        return asInterface.invoke(null, b);
    }

    private static IBinder binder(String name) throws Exception {
        return (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("checkService", String.class).invoke(null, name);
    }

    /**
     * Tries the no-argument getDisplayIds first. Only when that method does not exist does it fall
     * back to the boolean overload, passing false.
     */
    private static int[] invokeIds(Object owner) throws Exception {
        try {
            Method m = owner.getClass().getMethod("getDisplayIds");
            m.setAccessible(true); return (int[]) m.invoke(owner);
        } catch (NoSuchMethodException ignored) {}
        Method m = owner.getClass().getMethod("getDisplayIds", boolean.class);
        m.setAccessible(true); return (int[]) m.invoke(owner, false);
    }

    /**
     * getDeclaredMethod finds only a method declared on that exact class, not an inherited one.
     */
    private static Object callStatic(String className, String method) throws Exception {
        Method m = Class.forName(className).getDeclaredMethod(method); m.setAccessible(true);
        return m.invoke(null);
    }

    /**
     * getField sees only public fields, including inherited ones. Any failure is returned as text,
     * so callers can put the result straight into JSON.
     */
    private static String field(Object target, String name) {
        try { Field f = target.getClass().getField(name); f.setAccessible(true);
            return String.valueOf(f.get(target)); }
        catch (Exception e) { return ProjectionProbeSupport.failure(e); }
    }

    /**
     * Makes a single read of at most 2048 bytes, so longer content is cut. An empty file gives an
     * empty string, and an unreadable path gives failure text.
     */
    static String readFile(String path) {
        try {
            FileInputStream in = new FileInputStream(path);
            try {
                byte[] data = new byte[2048]; int n = in.read(data);
                return n < 0 ? "" : new String(data, 0, n, "UTF-8").trim();
            } finally { in.close(); }
        } catch (Exception e) { return ProjectionProbeSupport.failure(e); }
    }

    /**
     * The result can exceed max by the length of the marker: a 9000-character text with max 8192
     * becomes its first 8192 characters plus " [TRUNCATED]".
     */
    static String clipped(String value, int max) {
        if (value.length() <= max) return value;
        return value.substring(0, max) + " [TRUNCATED]";
    }

    /**
     * Checks the cap before adding each id, so at most 24 ids reach the shared sets. For example,
     * from 30 ids only the first 24 are kept.
     */
    private JSONArray remember(int[] found) {
        JSONArray array = new JSONArray();
        for (int id : found) {
            if (array.length() >= 24) break;
            ids.add(id); enumeratedIds.add(id); array.put(id);
        }
        return array;
    }

    private void requireContext() {
        // Steps that need a Context call this first. Throwing here fails only that step, which is
        // recorded, and the following steps still run.
        if (context == null) throw new IllegalStateException("Context unavailable; continue other read branches");
    }

    private ArrayList<Integer> snapshotIds() {
        // Copying a synchronized set iterates it, and that iteration must hold the set's lock
        // while reader threads may still be adding ids. The copy is then cut to the first 24 ids
        // in insertion order, so the seeded 0 and 1 always come first.
        synchronized (ids) {
            ArrayList<Integer> out = new ArrayList<Integer>(ids);
            int limit = Math.min(24, out.size());
            return new ArrayList<Integer>(out.subList(0, limit));
        }
    }

    private ArrayList<Integer> snapshotEnumeratedIds() {
        // Taken under the same lock for the same reason. It is not capped, but its size is already
        // bounded by the 24-entry limits in publicDisplays and remember.
        synchronized (enumeratedIds) { return new ArrayList<Integer>(enumeratedIds); }
    }
}
