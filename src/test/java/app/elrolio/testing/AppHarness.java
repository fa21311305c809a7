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

    public static void idle() {
        ShadowLooper.shadowMainLooper().idle();
    }

    /**
     * WorkManager's test driver: every enqueued work item is made due now (its last enqueue time
     * cleared, so initial delays, periods and backoffs have passed) and started through
     * WorkManager's own processor; then waits until none is running.
     */
    public void runDueWork() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        WorkSpecDao specs = workManager.getWorkDatabase().workSpecDao();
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
                    return io.submit(() -> specs.getRunningWork().isEmpty()).get();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            io.shutdown();
        }
    }

    public void close() {
        backend.stop();
    }

    /** One reply of a method call: a value, an error or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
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
