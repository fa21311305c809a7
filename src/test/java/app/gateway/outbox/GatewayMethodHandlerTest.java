/*
 * Drives MainActivity's method and event channels as Dart would, through AppHarness, with
 * RadioShadow recording what reaches SmsManager. setUp builds a fresh harness and launches the
 * activity; each test then makes calls and checks the replies together with their effects on the
 * gateway preferences, FlutterSharedPreferences, WorkManager, the started services, the
 * notification and the radio. tearDown clears the static wake-lock flag and destroys the activity
 * and harness, so nothing set by one test carries into the next.
 */
package app.gateway.outbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import androidx.work.WorkManager;

import app.elrolio.app.MainActivity;
import app.elrolio.app.gateway.GatewayService;
import app.elrolio.testing.AppHarness;
import app.elrolio.testing.RadioShadow;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowRoleManager;

/** The "sms_flow/sms" channel and the "sms_flow/gateway_status" stream, as MainActivity registers them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioShadow.class)
public class GatewayMethodHandlerTest {
    private AppHarness app;
    /**
     * The gateway's own preferences, read directly to see what calls stored.
     */
    private SharedPreferences gateway;

    @Before
    public void setUp() throws Exception {
        // RadioShadow's lists are static; clearing them keeps sends from an earlier test from
        // being counted.
        RadioShadow.clear();
        app = new AppHarness();
        app.start(null);
        gateway = DeviceGateway.getGatewayPrefs(app.context);
    }

    @After
    public void tearDown() {
        // statusStatesFollowTheirPrecedence sets this static flag directly, so it is reset here.
        GatewayEngine.wakeLockHeld = false;
        app.controller.destroy();
        app.close();
    }

    /**
     * keyValues alternates name and value; a call with no pairs still sends an empty map, not
     * null.
     */
    private AppHarness.Reply call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        return app.call("sms_flow/sms", method, args);
    }

    /** A call whose reply comes later (after a screen returns). */
    private AppHarness.Reply ask(String method) {
        // Unlike call, this does not wait for the reply: one idle lets the handler start its
        // screen, and the reply stays pending until the test delivers the activity result.
        AppHarness.Reply reply = new AppHarness.Reply();
        app.dart().callMethod("sms_flow/sms", method, null, reply);
        AppHarness.idle();
        return reply;
    }

    private static boolean hasWork(WorkManager workManager, String name) throws Exception {
        return !workManager.getWorkInfosForUniqueWork(name).get().isEmpty();
    }

    // The rate settings, clamped, stored, read back and loaded into the token bucket.
    @Test
    public void gatewayConfigIsClampedStoredAndReadBack() {
        // Interval 100 is raised to the floor of 250 ms and burst 40 is lowered to 30; the
        // interval comes back as a Long and the burst as an Integer.
        Map<?, ?> set = (Map<?, ?>) call("setGatewayConfig", "sendIntervalMs", 100, "sendBurst", 40, "respectSystemLimit", false).value;
        assertEquals(250L, set.get("sendIntervalMs"));
        assertEquals(30, set.get("sendBurst"));
        Map<?, ?> read = (Map<?, ?>) call("getGatewayConfig").value;
        assertEquals(set, read);
        assertEquals(false, read.get("respectSystemLimit"));
        // The clamped values are also loaded into GatewaySender's token bucket, as refill interval
        // and bucket size.
        assertEquals(250L, GatewaySender.rateLimitState.refillIntervalMs);
        assertEquals(30, GatewaySender.rateLimitState.maxTokens);
    }

    @Test
    public void configClampsAtBothEndsTruncatesAndKeepsWhatIsNoNumber() {
        // 9 000 000 ms is lowered to 600 000 and a burst of 0 is raised to 1; respectSystemLimit,
        // never set here, reads true.
        Map<?, ?> high = (Map<?, ?>) call("setGatewayConfig", "sendIntervalMs", 9_000_000L, "sendBurst", 0).value;
        assertEquals(600000L, high.get("sendIntervalMs"));
        assertEquals(1, high.get("sendBurst"));
        assertEquals(true, high.get("respectSystemLimit"));
        // 2500.9 is truncated, not rounded; the string "7" is no number, so the burst keeps the 1
        // stored by the previous call.
        Map<?, ?> fraction = (Map<?, ?>) call("setGatewayConfig", "sendIntervalMs", 2500.9, "sendBurst", "7").value;
        assertEquals(2500L, fraction.get("sendIntervalMs"));
        assertEquals(1, fraction.get("sendBurst"));
        assertEquals(2500L, GatewaySender.rateLimitState.refillIntervalMs);
    }

    @Test
    public void startGatewaySchedulesWorkAndStartsTheService() throws Exception {
        app.setFlutterPref("auth_token", "token-1");
        app.setFlutterPref("foreground_service_enabled", true);
        // Set before starting, to show that startGateway clears it.
        gateway.edit().putBoolean("owned_by_other_account", true).commit();
        assertEquals(true, call("startGateway").value);
        assertFalse(DeviceGateway.isOwnedByOtherAccount(app.context));
        WorkManager workManager = WorkManager.getInstance(app.context);
        // Five unique work names must each have work enqueued.
        for (String name : new String[]{"gateway-heartbeat-now", "gateway-heartbeat", "gateway-sync-periodic", "gateway-outbox-reconcile", "gateway-sync-now"}) {
            assertTrue(name, hasWork(workManager, name));
        }
        // Read from the shadow directly, since runServices would consume the start.
        Intent started = Shadows.shadowOf((Application) app.context).getNextStartedService();
        assertEquals(GatewayService.class.getName(), started.getComponent().getClassName());
    }

    // The switches and the stored settings.
    @Test
    public void gatewaySwitchesAndSettingsAreStoredAndActedOn() throws Exception {
        app.setFlutterPref("auth_token", "token-1");
        // Signed in, but neither store has the gateway enabled yet.
        assertEquals(false, call("isGatewayEnabled").value);
        assertEquals(true, call("setGatewayEnabled", "enabled", true).value);
        assertEquals(true, call("isGatewayEnabled").value);
        // Enabling asks for GatewayService; runServices delivers that start, which creates the
        // service.
        assertEquals(GatewayService.class.getName(), app.runServices().get(0).getComponent().getClassName());
        assertTrue(GatewayService.running);
        assertEquals(true, call("stopForegroundService").value);
        app.runServices();
        assertFalse(GatewayService.running);
        // Stopping the service also turns the enabled flag off.
        assertEquals(false, call("isGatewayEnabled").value);
        assertEquals(true, call("startForegroundService").value);
        assertEquals(1, app.runServices().size());
        assertEquals(true, call("pauseGateway").value);
        assertTrue(gateway.getBoolean("paused", false));
        assertEquals(true, call("resumeGateway").value);
        assertFalse(gateway.getBoolean("paused", true));

        assertNull(call("getGatewaySubscriptionId").value);
        call("setGatewaySubscriptionId", "subscriptionId", 3);
        assertEquals(3, call("getGatewaySubscriptionId").value);
        // -1 clears the stored id, as null does below.
        call("setGatewaySubscriptionId", "subscriptionId", -1);
        assertNull(call("getGatewaySubscriptionId").value);
        call("setGatewaySubscriptionId", "subscriptionId", 4);
        call("setGatewaySubscriptionId", "subscriptionId", null);
        assertNull(call("getGatewaySubscriptionId").value);

        // Consent reads true before anything has been stored.
        assertEquals(true, call("getWebSyncConsent").value);
        call("setWebSyncConsent", "granted", false);
        assertEquals(false, call("getWebSyncConsent").value);
        call("setWebSyncConsent", "granted", true);
        assertEquals(true, call("getWebSyncConsent").value);
        assertEquals("https://gateway.example/api", call("getApiBaseUrl").value);

        assertEquals(true, call("signOut").value);
        app.runServices();
        assertFalse(GatewayService.running);
        // Signing out stops the service and removes the auth token from the Flutter store.
        assertNull(app.context.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.auth_token", null));
    }

    @Test
    public void enabledFlagWinsFromTheGatewayStoreElseTheFlutterKey() {
        app.setFlutterPref("foreground_service_enabled", true);
        // With no "enabled" key in the gateway store, the Flutter key decides; once the gateway
        // store has one, it wins.
        assertEquals(true, call("isGatewayEnabled").value);
        gateway.edit().putBoolean("enabled", false).commit();
        assertEquals(false, call("isGatewayEnabled").value);
        // Only a Boolean true enables; anything else disables, in both stores.
        call("setGatewayEnabled", "enabled", true);
        // Any value other than Boolean true switches the gateway off in both stores.
        call("setGatewayEnabled", "enabled", "yes");
        assertFalse(gateway.getBoolean("enabled", true));
        assertFalse(app.context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.foreground_service_enabled", true));
    }

    // The status reply, and the status stream (one event a refresh) until it is cancelled.
    @Test
    public void statusIsRepliedAndStreamedUntilCancelled() {
        app.setFlutterPref("auth_token", "token-1");
        List<Map<?, ?>> events = Collections.synchronizedList(new ArrayList<>());
        // Listening makes the stream send a first event, which 792 waits for.
        app.dart().listen("sms_flow/gateway_status", null, new EventChannel.EventSink() {
            public void success(Object event) { events.add((Map<?, ?>) event); }
            public void error(String code, String message, Object details) { }
            public void endOfStream() { }
        });
        AppHarness.await(() -> !events.isEmpty());
        Map<?, ?> status = (Map<?, ?>) call("getGatewayStatus").value;
        // The reply keeps a fixed key order, which the test checks as a list.
        assertEquals(Arrays.asList("state", "queue", "lastCheckInAt", "lastSentAt", "lastError", "issues", "paused", "enabled", "running", "subscriptionId"),
                new ArrayList<>(status.keySet()));
        // Signed in without SMS permission, the state is needs_attention.
        assertEquals("needs_attention", status.get("state"));
        // The stream carries a snapshot equal to the reply's.
        AppHarness.await(() -> events.contains(status));
        call("pauseGateway");
        AppHarness.await(() -> "paused".equals(events.get(events.size() - 1).get("state")));
        // Each refresh while listening adds exactly one event.
        int seen = events.size();
        GatewayStatusHub.refresh(app.context);
        AppHarness.idle();
        assertEquals(seen + 1, events.size());

        // After the cancel, a refresh adds nothing.
        app.dart().cancel("sms_flow/gateway_status", null);
        GatewayStatusHub.refresh(app.context);
        AppHarness.idle();
        assertEquals(seen + 1, events.size());
    }

    @Test
    public void statusStatesFollowTheirPrecedence() {
        ConnectivityManager cm = app.context.getSystemService(ConnectivityManager.class);
        android.net.NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        // Kept to restore internet access later in this test.
        Shadows.shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        gateway.edit().putBoolean("paused", true).commit();
        // Without a token, signed_out outranks paused.
        assertEquals("signed_out", DeviceGateway.getStatusSnapshot(app.context).state);
        app.setFlutterPref("auth_token", "token-1");
        assertEquals("paused", DeviceGateway.getStatusSnapshot(app.context).state);
        gateway.edit().putBoolean("paused", false).commit();
        // Not paused and without SEND_SMS, the state is needs_attention.
        assertEquals("needs_attention", DeviceGateway.getStatusSnapshot(app.context).state);
        Shadows.shadowOf((Application) app.context).grantPermissions("android.permission.SEND_SMS");
        gateway.edit().putBoolean("owned_by_other_account", true).commit();
        // Even with the permission, ownership by another account keeps needs_attention.
        assertEquals("needs_attention", DeviceGateway.getStatusSnapshot(app.context).state);
        gateway.edit().putBoolean("owned_by_other_account", false).commit();
        GatewayEngine.wakeLockHeld = true;
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // A held wake lock on a network without internet shows offline, so offline outranks
        // sending.
        assertEquals("offline", DeviceGateway.getStatusSnapshot(app.context).state);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        assertEquals("sending", DeviceGateway.getStatusSnapshot(app.context).state);
        GatewayEngine.wakeLockHeld = false;
        // With no wake lock and no recent check-in, the state falls back to offline.
        assertEquals("offline", DeviceGateway.getStatusSnapshot(app.context).state);
        long now = System.currentTimeMillis();
        gateway.edit().putLong("last_check_in_at", now - 60_000L).putBoolean("last_check_in_ok", true).commit();
        // A successful check-in one minute ago gives online; at 31 minutes it no longer counts.
        assertEquals("online", DeviceGateway.getStatusSnapshot(app.context).state);
        gateway.edit().putLong("last_check_in_at", now - 31 * 60_000L).commit();
        assertEquals("offline", DeviceGateway.getStatusSnapshot(app.context).state);
    }

    /**
     * The notification is reposted after each status refresh, so this polls until the first
     * action's title shows the expected one and then returns the latest notification.
     */
    private Notification shownAfterRefresh(String firstAction) {
        NotificationManager nm = app.context.getSystemService(NotificationManager.class);
        AppHarness.await(() -> firstAction.contentEquals(Shadows.shadowOf(nm).getNotification(GatewayService.NOTIFICATION_ID).actions[0].title));
        return Shadows.shadowOf(nm).getNotification(GatewayService.NOTIFICATION_ID);
    }

    // The foreground notification of the service, and its Pause, Resume and Open actions.
    @Test
    public void serviceNotificationPausesResumesAndOpens() throws Exception {
        // Registers the token with the backend, so the service's calls are answered for this
        // account.
        app.backend.addAccount("token-1");
        app.setFlutterPref("auth_token", "token-1");
        call("startForegroundService");
        app.runServices();
        Notification shown = shownAfterRefresh("Pause");
        assertEquals("gateway", shown.getChannelId());
        // The second action opens MainActivity.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(shown.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());

        // The Pause intent only takes effect once runServices delivers it to the service, which
        // then stores paused.
        shown.actions[0].actionIntent.send();
        app.runServices();
        assertTrue(gateway.getBoolean("paused", false));
        Notification paused = shownAfterRefresh("Resume");
        assertTrue(paused.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Paused"));

        paused.actions[0].actionIntent.send();
        app.runServices();
        assertFalse(gateway.getBoolean("paused", true));
        shownAfterRefresh("Pause");
    }

    @Test
    public void notificationTextShowsStateQueueLastSentAndOneIssue() {
        long sentAt = 1_765_900_000_000L;
        GatewayStatusSnapshot snapshot = new GatewayStatusSnapshot("sending", 3, 0L, sentAt, null,
                Arrays.asList("not_default_sms_app", "no_network"), false, true, true, null);
        Notification n = GatewayNotificationBuilder.instance.buildNotification(app.context, snapshot);
        String text = "Sending · 3 queued · last sent " + GatewayNotificationBuilder.instance.formatTime(sentAt);
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only one issue line is appended, and with these two it is no_network's text, not the
        // first one listed.
        assertEquals(text + "\nNo internet connection.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Notification idle = GatewayNotificationBuilder.instance.buildNotification(app.context,
                new GatewayStatusSnapshot("unknown", 0, 0L, 0L, null, Collections.emptyList(), true, true, true, null));
        // An "unknown" state with no queue and no last send shows just "Offline".
        assertEquals("Offline", idle.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // paused is true in this snapshot, so the first action is Resume.
        assertEquals("Resume", idle.actions[0].title.toString());
        assertEquals("Open", idle.actions[1].title.toString());
    }

    // The default SMS role and the battery exemption, asked of the system and answered later.
    @Test
    public void systemSettingsAreRequestedAndAnsweredWhenTheScreenReturns() {
        ShadowRoleManager roles = Shadows.shadowOf(app.context.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_SMS);
        ShadowActivity activity = Shadows.shadowOf(app.activity);
        assertEquals(false, call("isDefaultSmsApp").value);
        // The role request is started and the reply is left pending.
        AppHarness.Reply role = ask("requestDefaultSms");
        Intent roleRequest = activity.getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, roleRequest.getAction());
        assertFalse(role.done);
        roles.addHeldRole(RoleManager.ROLE_SMS);
        activity.receiveResult(roleRequest, Activity.RESULT_OK, null);
        // The reply resolves once the result returns, true because the role is now held.
        assertEquals(true, role.value);
        assertEquals(true, call("isDefaultSmsApp").value);

        assertEquals(false, call("isIgnoringBatteryOptimizations").value);
        AppHarness.Reply battery = ask("requestIgnoreBatteryOptimizations");
        Intent screen = activity.getNextStartedActivityForResult().intent;
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", screen.getAction());
        assertEquals("package:" + app.context.getPackageName(), screen.getDataString());
        Shadows.shadowOf(app.context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.context.getPackageName(), true);
        // RESULT_CANCELED still answers true, because the reply follows the exemption as checked
        // after the screen returns, not the result code.
        activity.receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals(true, battery.value);
        assertEquals(true, call("isIgnoringBatteryOptimizations").value);

        // With no manufacturer screen to open, the app details screen is opened and "app_details"
        // is answered.
        assertEquals("app_details", call("openOemAutostartSettings").value);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                Shadows.shadowOf((Application) app.context).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsScreensFallBackInOrder() {
        // From here on, starting an activity with nothing to resolve it fails, so each fallback is
        // exercised.
        Shadows.shadowOf((Application) app.context).checkActivities(true);
        // The battery request and the general screen both missing: false at once.
        assertEquals(false, call("requestIgnoreBatteryOptimizations").value);
        ShadowBuild.setManufacturer("HUAWEI");
        // None of this manufacturer's components resolve, and neither does the details screen, so
        // the answer is "none".
        assertEquals("none", call("openOemAutostartSettings").value);
        // Only the second listed component is added; the first is skipped and the second is
        // opened, so the entries are tried in list order.
        ComponentName second = FlavorPower.autostartComponents.get("huawei").get(1);
        Shadows.shadowOf(app.context.getPackageManager()).addActivityIfNotPresent(second);
        assertEquals("oem", call("openOemAutostartSettings").value);
        assertEquals(second, Shadows.shadowOf((Application) app.context).getNextStartedActivity().getComponent());
        // Already exempt: true without a screen.
        Shadows.shadowOf(app.context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.context.getPackageName(), true);
        // The exemption is checked before any screen is looked up, so the missing screens no
        // longer matter.
        assertEquals(true, call("requestIgnoreBatteryOptimizations").value);
    }

    @Test
    public void sendSmsHandsTheMessageToTheRadio() {
        // Gives the app the SMS role and permissions, so the role check passes.
        app.holdSmsRole();
        // The address is trimmed before sending, and the short text goes out as a single part.
        assertEquals(true, call("sendSms", "to", " +15550100 ", "message", "hello").value);
        assertEquals(1, RadioShadow.sends.size());
        assertEquals("+15550100", RadioShadow.sends.get(0).address);
        assertEquals(Arrays.asList("hello"), RadioShadow.sends.get(0).parts);
    }

    @Test
    public void sendSmsRejectsBlanksAndNonDefaultAndUnknownMethodsAreNotImplemented() {
        // Blank or missing arguments fail with INVALID_ARGUMENT before the role is checked.
        assertEquals("INVALID_ARGUMENT", call("sendSms", "to", " ", "message", "hello").errorCode);
        assertEquals("INVALID_ARGUMENT", call("sendSms", "to", "+15550100", "message", " ").errorCode);
        assertEquals("INVALID_ARGUMENT", call("sendSms").errorCode);
        // Valid arguments without the SMS role are refused with NOT_DEFAULT_SMS_APP.
        assertEquals("NOT_DEFAULT_SMS_APP", call("sendSms", "to", "+15550100", "message", "hello").errorCode);
        assertEquals(0, RadioShadow.sends.size());
        // An unknown method name is answered with notImplemented.
        assertTrue(call("noSuchMethod").notImplemented);
    }
}
