package app.elrolio.testing;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.work.WorkInfo;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.model.WorkSpecKt;

import app.elrolio.app.MainActivity;
import app.elrolio.bridge2.GatewayHelper;
import app.gateway.outbox.DeviceGateway;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRoleManager;

import standin.backend.BackendStandIn;
import standin.telephony.TelephonyProviderStandIn;

/**
 * The app as Android starts it, for tests and the example: the telephony and contacts provider
 * stand-in, WorkManager through androidx.startup's provider (as the manifest has the OS start it),
 * the backend stand-in behind the api_base_url setting, and MainActivity with the Flutter
 * stand-in's DartExecutor playing the Dart side.
 */
public final class AppHarness {
    public final Context context = RuntimeEnvironment.getApplication();
    public final BackendStandIn backend = new BackendStandIn();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public AppHarness() throws Exception {
        freshProcess();
        for (String authority : TelephonyProviderStandIn.AUTHORITIES) {
            Robolectric.setupContentProvider(TelephonyProviderStandIn.class, authority);
        }
        // The providers of the manifest, started as the OS starts them: WorkManager's initializer, the MMS files.
        for (ProviderInfo info : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        backend.start();
        DeviceGateway.getGatewayPrefs(context).edit().putString("api_base_url", backend.baseUrl()).commit();
        // The phone is online: its active network has internet access.
        android.net.ConnectivityManager cm = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        // It has a SIM, the default one for SMS, and its battery is at 80 %, charging.
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        Shadows.shadowOf(context.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setCarrierName("Stand-in Mobile").setDisplayName("SIM 1").buildSubscriptionInfo());
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100).putExtra("plugged", 1));
    }

    /**
     * Each test runs in a new process: the singletons that an earlier test in this JVM left in
     * static fields (Robolectric resets only Android's own) are dropped, WorkManager's included.
     */
    private static void freshProcess() throws Exception {
        for (String name : new String[] {"androidx.work.impl.WorkManagerImpl.sDelegatedInstance",
                "androidx.work.impl.WorkManagerImpl.sDefaultInstance", "androidx.startup.AppInitializer.sInstance"}) {
            int dot = name.lastIndexOf('.');
            java.lang.reflect.Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        app.elrolio.app.gateway.OutboxDatabase.instance = null;
        app.elrolio.app.gateway.GatewayService.running = false;
        app.elrolio.app.gateway.GatewayService.instance = null;
        app.gateway.outbox.GatewayEngine.INSTANCE.setLastReconcileAt(0L);
        app.gateway.outbox.GatewayStatusHub.latest = null;
        DeviceGateway.lastLeaseRenewAt = 0L;
        DeviceGateway.lastRenewAttemptAt = 0L;
    }

    /** Launches MainActivity with the given intent (null: the launcher's). */
    public MainActivity start(Intent intent) {
        controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.setup().get();
        idle();
        return activity;
    }

    /** The user makes the app the default SMS app and grants its SMS permissions. */
    public void holdSmsRole() {
        ShadowRoleManager roles = Shadows.shadowOf(context.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_SMS);
        roles.addHeldRole(RoleManager.ROLE_SMS);
        Shadows.shadowOf((Application) context).grantPermissions(GatewayHelper.REQUIRED_SMS_PERMISSIONS);
    }

    public DartExecutor dart() {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** A value the Flutter side keeps in FlutterSharedPreferences, such as "auth_token". */
    public void setFlutterPref(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
        if (value == null) editor.remove("flutter." + key);
        else if (value instanceof Boolean) editor.putBoolean("flutter." + key, (Boolean) value);
        else if (value instanceof Number) editor.putLong("flutter." + key, ((Number) value).longValue());
        else editor.putString("flutter." + key, value.toString());
        editor.commit();
    }

    /** Dart calls a method and waits for its reply, running the main looper meanwhile. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart().callMethod(channel, method, arguments, reply);
        await(() -> reply.done);
        return reply;
    }

    /** Runs the main looper until the condition holds (10 s at most, then AssertionError). */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the task on another thread and returns its result (Room refuses the main thread). */
    public static <T> T offMain(java.util.concurrent.Callable<T> task) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(task).get(10, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    public static void idle() {
        ShadowLooper.shadowMainLooper().idle();
    }

    /**
     * Waits until the receivers' background tasks (BackgroundExecutor, one thread) queued so far
     * have run, idling the main looper meanwhile so the broadcasts they send are delivered; three
     * rounds, for a broadcast whose receiver queues the next task.
     */
    public static void drainBackground() {
        for (int round = 0; round < 3; round++) {
            java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
            app.elrolio.bridge2.BackgroundExecutor.runAsync(new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                }
            }, "AppHarness", () -> {
                ran.countDown();
                return null;
            });
            await(() -> ran.getCount() == 0);
        }
    }

    /**
     * WorkManager's test driver: every enqueued work item is made due now (its last enqueue time
     * cleared, so initial delays, periods and backoffs have passed) and started through
     * WorkManager's own processor; then waits until none is running.
     */
    public void runDueWork() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        WorkSpecDao specs = workManager.getWorkDatabase().workSpecDao();
        // Enqueues run on WorkManager's serial executor: let those asked for so far finish first.
        java.util.concurrent.CountDownLatch enqueued = new java.util.concurrent.CountDownLatch(1);
        workManager.getWorkTaskExecutor().getSerialTaskExecutor().execute(enqueued::countDown);
        enqueued.await(10, java.util.concurrent.TimeUnit.SECONDS);
        ExecutorService io = Executors.newSingleThreadExecutor();
        try {
            io.submit(() -> {
                for (String id : specs.getAllUnfinishedWork()) {
                    WorkSpec spec = specs.getWorkSpec(id);
                    if (spec == null || spec.state != WorkInfo.State.ENQUEUED) continue;
                    specs.setLastEnqueueTime(id, 0L);
                    workManager.getProcessor().startWork(new StartStopToken(WorkSpecKt.generationalId(spec)));
                }
            }).get();
            await(() -> {
                try {
                    // The processor holds each work from startWork until it has finished.
                    return io.submit(() -> !workManager.getProcessor().hasWork()).get();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            io.shutdown();
        }
    }

    /** The services the OS runs for the app (see runServices), by class name. */
    public final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.LinkedHashMap<>();
    private int serviceStartId;

    /**
     * The OS's part for services, to be done after each step: each service that the app stopped,
     * or that stopped itself, is destroyed; then each start the app asked for is delivered to its
     * service, created first if it isn't running. Returns the starts delivered.
     */
    public java.util.List<Intent> runServices() throws Exception {
        org.robolectric.shadows.ShadowApplication shadow = Shadows.shadowOf((Application) context);
        for (Intent stop; (stop = shadow.getNextStoppedService()) != null; ) {
            org.robolectric.android.controller.ServiceController<?> service = services.remove(stop.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> Shadows.shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        java.util.List<Intent> started = new java.util.ArrayList<>();
        for (Intent start; (start = shadow.getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<?> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), start).create();
                services.put(name, service);
            }
            service.withIntent(start).startCommand(0, ++serviceStartId);
            started.add(start);
        }
        return started;
    }

    public void close() {
        backend.stop();
        // Running services end with the app (their static state would outlive it otherwise).
        for (org.robolectric.android.controller.ServiceController<?> service : services.values()) service.destroy();
        services.clear();
    }

    /** One reply of a method call: a value, an error or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : String.valueOf(value);
        }
    }
}
