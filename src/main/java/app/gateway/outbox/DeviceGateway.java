/*
 * Gathers the phone's state and exchanges it with the backend for a device that relays SMS:
 * registration, periodic heartbeats carrying telemetry, renewal of leased outbox messages, and
 * terminal status reports queued through WorkManager. A heartbeat flows through sendHeartbeat,
 * which takes a Telemetry from collectDeviceStatus, serializes it with buildHeartbeatJson, posts
 * it, and hands the response body to applyLeaseRenewal; that call deletes received outbox rows
 * whose leases the server did not renew. A 404 on the heartbeat triggers registerDevice and one
 * retry. State is shared through static volatile fields, partly guarded by lock, and through three
 * SharedPreferences files: the gateway file, the Flutter-side file and the autoresponder file.
 * getStatusSnapshot folds the same signals into a user-facing state, while checkSendPolicy and the
 * autoresponder store work with per-sender and last-hour send times.
 */
package app.gateway.outbox;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Logger;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.elrolio.app.gateway.GatewayService;
import app.elrolio.app.gateway.HeartbeatWorker;
import app.elrolio.app.gateway.OutboxDatabase;
import app.elrolio.app.gateway.StatusReportWorker;
import app.elrolio.full.R;
import app.elrolio.bridge2.GatewayHelper;

import http.HttpResponse;
import net.BackendClient;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gateway helpers: preferences and queue helpers, lease renewal, heartbeat, registration,
 * telemetry, status snapshots and the autoresponder store.
 */
public abstract class DeviceGateway {

    /**
     * Set under lock by sendHeartbeat so only one heartbeat request runs at a time; a concurrent
     * caller gets SKIPPED. It is cleared in sendHeartbeat's finally block, and also just before
     * its single register-and-retry recursion.
     */
    public static volatile boolean heartbeatInFlight = false;

    /**
     * Guards the test-and-set of heartbeatInFlight; volatile alone would let two threads both see
     * false and both start a heartbeat.
     */
    public static final Object lock = new Object();

    /**
     * Wall-clock time of the last lease renewal handled by applyLeaseRenewal. renewLeases does
     * nothing for 3 minutes (180000 ms) after it.
     */
    public static volatile long lastLeaseRenewAt = 0;

    /**
     * Time of the last renewal request renewLeases actually sent, whatever its outcome, so failed
     * attempts are retried at most once a minute.
     */
    public static volatile long lastRenewAttemptAt = 0;

    // Active SIMs as reported in the heartbeat sim_info: slot, carrier and the user's own label.
    // Null without the phone-state permission or when the subscriptions can't be read.
    public static ArrayList getActiveSims(Context context) {
        SubscriptionManager sm;
        // The system service is only looked up when the permission check passes, because the ||
        // short-circuits before the assignment.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED || (sm = (SubscriptionManager) context.getSystemService(SubscriptionManager.class)) == null) {
            return null;
        }
        try {
            // A null list is treated as empty, so "no SIMs" yields an empty list while "can't
            // read" yields null, and callers can tell the two apart.
            List subs = sm.getActiveSubscriptionInfoList();
            if (subs == null) {
                subs = EmptyList.INSTANCE;
            }
            ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(subs, 10));
            for (Object obj : subs) {
                SubscriptionInfo sub = (SubscriptionInfo) obj;
                int slot = sub.getSimSlotIndex();
                CharSequence carrierName = sub.getCarrierName();
                String carrier = carrierName != null ? carrierName.toString() : null;
                CharSequence displayName = sub.getDisplayName();
                result.add(new SimInfo(slot, carrier, displayName != null ? displayName.toString() : null));
            }
            return result;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * From API 26 the service must be started with startForegroundService. Any exception is
     * logged, a sync is requested with the reason "service_start_failed", and false is returned
     * instead of propagating.
     */
    public static boolean startGatewayService(Context context) {
        try {
            Intent intent = new Intent(context, GatewayService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            Log.e("GatewayService", "Could not start the gateway service");
            GatewayTriggers.requestSync(context, "service_start_failed");
            return false;
        }
    }

    /**
     * Optional fields are left out rather than sent as null: battery outside 0..100, a null
     * charging flag, a null or blank version, null SIM info and an empty id list. Any
     * JSONException escapes unchecked through rethrow.
     */
    public static JSONObject buildHeartbeatJson(Telemetry t) {
        try {
            JSONObject json = new JSONObject();
            json.put("device_id", t.deviceId);
            Number number = t.battery;
            if (number != null) {
                int it = number.intValue();
                // The range check is 0 to 100 inclusive; for example 150 or -1 drops the battery
                // field, while 0 is sent.
                Number validIt = (it < 0 || it >= 101) ? null : Integer.valueOf(it);
                if (validIt != null) {
                    json.put("battery", validIt.intValue());
                }
            }
            Boolean charging = t.charging;
            if (charging != null) {
                json.put("charging", charging.booleanValue());
            }
            json.put("service_running", t.serviceRunning);
            json.put("default_sms_app", t.defaultSmsApp);
            int qs = t.queueSize;
            // A negative queue size is sent as 0.
            json.put("queue_size", qs < 0 ? 0 : qs);
            String appVersion = t.appVersion;
            if (appVersion != null) {
                String version = StringsKt.isBlank(appVersion) ? null : appVersion;
                if (version != null) {
                    // A version string longer than 50 characters is cut to its first 50.
                    json.put("app_version", StringsKt.take(version, 50));
                }
            }
            json.put("app_flavor", "full");
            List<SimInfo> list = t.sims;
            if (list != null) {
                json.put("sim_info", buildSimInfoJson(list));
            }
            Iterable serverIds = t.sendingIds;
            ArrayList positiveIds = new ArrayList();
            for (Object serverId : serverIds) {
                if (((Number) serverId).longValue() > 0) {
                    positiveIds.add(serverId);
                }
            }
            // Only positive ids are kept, deduplicated in first-seen order and capped at 100; for
            // example [5, 0, 5, 7] becomes [5, 7]. sendHeartbeat repeats the same filter so lease
            // renewal compares against exactly this list.
            List sendingIds = CollectionsKt.take(CollectionsKt.distinct(positiveIds), 100);
            if (!sendingIds.isEmpty()) {
                json.put("sending_ids", new JSONArray(sendingIds));
            }
            return json;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Reads battery, charging, service, default-SMS, queue, version and SIM state into one
     * Telemetry. Every probe that fails leaves its field null or false instead of throwing.
     */
    public static Telemetry collectDeviceStatus(Context context, String deviceId) {
        IntentFilter batt = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        // Registering a null receiver for the sticky battery broadcast only returns the last
        // broadcast intent; nothing stays registered.
        Intent batteryIntent = context.registerReceiver(null, batt);
        int level = batteryIntent != null ? batteryIntent.getIntExtra("level", -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra("scale", -1) : -1;
        Integer battery = null;
        // Integer percent: level 45 with scale 50 gives 45*100/50 = 90. The guard skips the -1
        // defaults and a zero scale, which would divide by zero.
        if (level >= 0 && scale > 0) {
            battery = Integer.valueOf((level * 100) / scale);
        }
        int plugged = batteryIntent != null ? batteryIntent.getIntExtra("plugged", 0) : 0;
        // Charging stays null, not false, when no battery intent is available, so
        // buildHeartbeatJson omits it.
        Boolean charging = batteryIntent == null ? null : Boolean.valueOf(plugged != 0);
        boolean serviceRunning = GatewayService.running;
        boolean isDefault = false;
        // From API 29 on, isRoleHeld decides whenever the RoleManager exists and the SMS role is
        // available (isRoleAvailable).
        // Otherwise the default SMS package is compared with this package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) context.getSystemService(RoleManager.class);
            boolean smsRoleAvailable = false;
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                smsRoleAvailable = true;
            }
            if (smsRoleAvailable) {
                isDefault = roleManager.isRoleHeld(RoleManager.ROLE_SMS);
            } else {
                String defaultPackage = Telephony.Sms.getDefaultSmsPackage(context);
                isDefault = Intrinsics.areEqual(defaultPackage, context.getPackageName());
            }
        } else {
            String defaultPackage2 = Telephony.Sms.getDefaultSmsPackage(context);
            isDefault = Intrinsics.areEqual(defaultPackage2, context.getPackageName());
        }
        int queueSize = OutboxManager.queueSize(context);
        List sendingIds = OutboxManager.leasedIds(context);
        String appVersion = null;
        try {
            // A failed package lookup leaves appVersion null, and the heartbeat then omits
            // app_version.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
        }
        ArrayList sims = getActiveSims(context);
        return new Telemetry(deviceId, battery, charging, serviceRunning, isDefault, queueSize, appVersion, sims, sendingIds);
    }

    /**
     * Builds the status shown to the user. State precedence is signed_out, then paused, then
     * needs_attention (no send permission or owned by another account), then offline, sending or
     * online. The issue list is computed separately: not_default_sms_app shows up there but never
     * changes the state.
     */
    public static GatewayStatusSnapshot getStatusSnapshot(Context context) {
        // All preference and service lookups below go through the application context.
        Context appContext = context.getApplicationContext();
        boolean signedIn = GatewayHelper.hasToken(appContext);
        boolean paused = getGatewayPrefs(appContext).getBoolean("paused", false);
        boolean isDefault = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) appContext.getSystemService(RoleManager.class);
            boolean smsRoleAvailable = false;
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                smsRoleAvailable = true;
            }
            if (smsRoleAvailable) {
                isDefault = roleManager.isRoleHeld(RoleManager.ROLE_SMS);
            } else {
                String defaultPackage = Telephony.Sms.getDefaultSmsPackage(appContext);
                isDefault = Intrinsics.areEqual(defaultPackage, appContext.getPackageName());
            }
        } else {
            String defaultPackage2 = Telephony.Sms.getDefaultSmsPackage(appContext);
            isDefault = Intrinsics.areEqual(defaultPackage2, appContext.getPackageName());
        }
        boolean canSendSms = GatewaySender.canSendSms(appContext);
        boolean channelOn = NotificationManagerCompat.from(appContext).areNotificationsEnabled();
        // Notifications count as granted only if they are enabled for the app and, on API 33 and
        // later, POST_NOTIFICATIONS is also granted.
        boolean notificationsGranted = !channelOn ? channelOn : Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(appContext, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        PowerManager pm = (PowerManager) appContext.getSystemService(PowerManager.class);
        // A missing PowerManager counts as unrestricted, so no battery_optimized issue is
        // reported.
        boolean batteryUnrestricted = pm == null ? true : pm.isIgnoringBatteryOptimizations(appContext.getPackageName());
        boolean online = GatewayEngine.isNetworkAvailable(appContext);
        appContext.getSharedPreferences("elrolio_consent", Context.MODE_PRIVATE).getBoolean("web_sync_granted", true);
        boolean ownedByOther = isOwnedByOtherAccount(appContext);
        boolean enabled = isForegroundServiceEnabled(appContext);
        boolean gatewayRunning = GatewayService.running;
        boolean wakeLock = GatewayEngine.wakeLockHeld;
        long lastCheckInAt = getGatewayPrefs(appContext).getLong("last_check_in_at", 0L);
        boolean lastCheckInOk = getGatewayPrefs(appContext).getBoolean("last_check_in_ok", false);
        // The "online" window is 3 minutes (180000 ms) while GatewayService is running and 30
        // minutes (1800000 ms) otherwise. The last check-in must also have succeeded; for example,
        // a running service that last checked in 200 s ago is shown as offline.
        long timeNow = System.currentTimeMillis();
        String state = "signed_out";
        if (signedIn) {
            if (paused) {
                state = "paused";
            } else if (canSendSms && !ownedByOther) {
                state = "offline";
                if (online) {
                    // A held wake lock shows "sending" whenever the network is up, regardless of
                    // check-in age.
                    if (wakeLock) {
                        state = "sending";
                    } else if (lastCheckInAt > 0 && timeNow - lastCheckInAt < (gatewayRunning ? 180000L : 1800000L) && lastCheckInOk) {
                        state = "online";
                    }
                }
            } else {
                state = "needs_attention";
            }
        }
        int queueSize = OutboxManager.queueSize(appContext);
        long lastSentAt = getGatewayPrefs(appContext).getLong("last_sent_at", 0L);
        String lastError = getGatewayPrefs(appContext).getString("last_error", null);
        // Issues are added in a fixed order, independent of the chosen state, so several can
        // appear together.
        List issues = CollectionsKt.createListBuilder();
        if (!signedIn) {
            issues.add("signed_out");
        }
        if (!isDefault) {
            issues.add("not_default_sms_app");
        }
        if (!canSendSms) {
            issues.add("no_permission_send_sms");
        }
        if (!batteryUnrestricted) {
            issues.add("battery_optimized");
        }
        if (!notificationsGranted) {
            issues.add("notifications_off");
        }
        if (!online) {
            issues.add("no_network");
        }
        if (ownedByOther) {
            issues.add("device_owned_by_other_account");
        }
        List issueList = CollectionsKt.build(issues);
        int storedSubscriptionId = getGatewayPrefs(appContext).getInt("subscription_id", -1);
        // The -1 sentinel for "no stored subscription" is reported as null.
        Integer subscriptionId = storedSubscriptionId != -1 ? Integer.valueOf(storedSubscriptionId) : null;
        return new GatewayStatusSnapshot(state, queueSize, lastCheckInAt, lastSentAt, lastError, issueList, paused, enabled, gatewayRunning, subscriptionId);
    }

    /**
     * Checks run in a fixed order: address shape first, then the per-sender cooldown, then the
     * hourly cap. The first failing check decides the result.
     */
    public static SendDecision checkSendPolicy(String address, long now, Long lastSentAt, ArrayList recentSends, long cooldownMs, int hourlyCap) {
        String trimmed = StringsKt.trim(address).toString();
        // Any letter marks an alphanumeric sender ID; such an address never passes.
        boolean alphaSender = false;
        int j = 0;
        while (j < trimmed.length()) {
            if (Character.isLetter(trimmed.charAt(j))) {
                alphaSender = true;
                break;
            }
            j++;
        }
        SendDecision sendDecision = SendDecision.NOT_A_PHONE_NUMBER;
        if (trimmed.length() == 0) {
            return sendDecision;
        }
        int k = 0;
        while (k < trimmed.length()) {
            char it = trimmed.charAt(k);
            // Characters other than digits and the separators + space - ( ) . also reject the
            // address; for example "info@x" fails here.
            if (!Character.isDigit(it) && it != '+' && it != ' ' && it != '-' && it != '(' && it != ')' && it != '.') {
                alphaSender = true;
                break;
            }
            k++;
        }
        if (alphaSender) {
            return sendDecision;
        }
        int digits = 0;
        int i = 0;
        while (i < trimmed.length()) {
            if (Character.isDigit(trimmed.charAt(i))) {
                digits++;
            }
            i++;
        }
        // Fewer than 7 digits is not a phone number; "+1 (555) 123" has exactly 7 and passes.
        if (digits < 7) {
            return sendDecision;
        }
        // The cooldown applies only with a known last send and a positive cooldownMs; for example,
        // 30000 ms after a send with a 60000 ms cooldown returns COOLDOWN.
        if (lastSentAt != null && cooldownMs > 0 && now - lastSentAt.longValue() < cooldownMs) {
            return SendDecision.COOLDOWN;
        }
        int recent = 0;
        if (!recentSends.isEmpty()) {
            for (Object sentAt : recentSends) {
                long t = ((Number) sentAt).longValue();
                long delta = now - t;
                // Only sends within the past hour count (0 <= delta < 3600000), so timestamps in
                // the future are ignored. The ++recent < 0 check throws if the int counter wraps.
                if (0 <= delta && delta < 3600000 && ++recent < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        // A cap of 0 or less disables the hourly limit; with a cap of 3 and three sends in the
        // last hour, the result is HOURLY_CAP.
        if (hourlyCap > 0 && recent >= hourlyCap) {
            return SendDecision.HOURLY_CAP;
        }
        return SendDecision.ALLOW;
    }

    /**
     * Null until registerDevice generates and stores an id; sendHeartbeat treats null as not
     * signed in.
     */
    public static String getDeviceId(Context context) {
        return getFlutterPrefs(context).getString("flutter.device_id", null);
    }

    /**
     * Non-terminal states are ignored. The unique name "status-<serverId>-<state>" with KEEP drops
     * a repeat request for the same message and state while one is still pending.
     */
    public static void enqueueStatusReport(long serverId, Context context, String state) {
        if (!SmsStates.isTerminal(state)) {
            return;
        }
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(StatusReportWorker.class);
        Pair[] pairs = {new Pair("serverId", Long.valueOf(serverId)), new Pair("state", state)};
        Data.Builder dataBuilder = new Data.Builder();
        // Copies both key/value pairs into the worker's input data.
        for (int i = 0; i < 2; i++) {
            Pair pair = pairs[i];
            dataBuilder.put((String) pair.getFirst(), pair.getSecond());
        }
        Data populatedData = dataBuilder.build();
        Data.toByteArrayInternalV1(populatedData);
        builder.setInputData(populatedData);
        // The report only runs with a connected network; none of the other constraints are set.
        Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, CollectionsKt.toSet(new LinkedHashSet()));
        builder.setConstraints(constraints);
        TimeUnit targetUnit = TimeUnit.SECONDS;
        long millis = targetUnit.toMillis(30L);
        String tag = Logger.tagWithPrefix("WorkSpec");
        if (millis > 18000000) {
            Logger.get().warning(tag, "Backoff delay duration exceeds maximum value");
        }
        if (millis < 10000) {
            Logger.get().warning(tag, "Backoff delay duration less than minimum value");
        }
        // Exponential backoff starting at 30 s, clamped to WorkManager's allowed range of 10 s to
        // 5 h.
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, RangesKt.coerceIn(millis, 10000L, 18000000L), TimeUnit.MILLISECONDS);
        builder.addTag("gateway-status-report");
        OneTimeWorkRequest buildRequest = builder.build();
        WorkManager.getInstance(context).enqueueUniqueWork("status-" + serverId + "-" + state, ExistingWorkPolicy.KEEP, buildRequest);
    }

    public static SharedPreferences getFlutterPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Reduces an address to digits only, keeps the last 12, hashes them with SHA-256 and returns
     * the first 12 bytes as 24 lowercase hex characters. Formatting variants of one number
     * therefore share a key, and an address with no digits maps to the same key as any other
     * digitless address.
     */
    public static String hashSenderKey(String address) throws IOException, NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        StringBuilder digitsBuilder = new StringBuilder();
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (Character.isDigit(c)) {
                digitsBuilder.append(c);
            }
        }
        String digitsOnly = digitsBuilder.toString();
        int keptDigits = 12;
        // Keep only the last 12 digits.
        int startIndex = digitsOnly.length() - (keptDigits > digitsOnly.length() ? digitsOnly.length() : keptDigits);
        String lastDigits = digitsOnly.substring(startIndex);
        byte[] bytes = lastDigits.getBytes(Charsets.UTF_8);
        byte[] hash = sha256.digest(bytes);
        int keptBytes = 12;
        List hashBytes;
        if (keptBytes >= hash.length) {
            switch (hash.length) {
                case 0:
                    hashBytes = EmptyList.INSTANCE;
                    break;
                case 1:
                    hashBytes = CollectionsKt.listOf(hash[0]);
                    break;
                default:
                    ArrayList allBytes = new ArrayList(hash.length);
                    for (byte b : hash) {
                        allBytes.add(Byte.valueOf(b));
                    }
                    hashBytes = allBytes;
                    break;
            }
            return CollectionsKt.joinToString(hashBytes, "", "", "", -1, "...", b -> String.format("%02x", b));
        }
        // SHA-256 gives 32 bytes, so this path keeps the first 12 of them.
        ArrayList firstBytes = new ArrayList(keptBytes);
        int count = 0;
        for (byte hashByte : hash) {
            firstBytes.add(Byte.valueOf(hashByte));
            count++;
            if (count == keptBytes) {
                break;
            }
        }
        hashBytes = firstBytes;
        // With a limit of -1 nothing is truncated. Each Byte goes through %02x, which prints
        // negative bytes as their unsigned two-digit hex.
        return CollectionsKt.joinToString(hashBytes, "", "", "", -1, "...", b -> String.format("%02x", b));
    }

    public static boolean isForegroundServiceEnabled(Context context) {
        SharedPreferences gatewayPrefs = getGatewayPrefs(context);
        // The gateway preference decides only when its key exists; otherwise the Flutter-side
        // setting is used.
        if (gatewayPrefs.contains("enabled")) {
            return gatewayPrefs.getBoolean("enabled", false);
        }
        // Fall back to the Flutter-side setting.
        return getFlutterPrefs(context).getBoolean("flutter.foreground_service_enabled", false);
    }

    // True after the server refused registration with 409: the phone belongs to another account.
    public static boolean isOwnedByOtherAccount(Context context) {
        return getGatewayPrefs(context).getBoolean("owned_by_other_account", false);
    }

    public static void renewLeases(Context context) throws JSONException {
        long nowMs = System.currentTimeMillis();
        // Skips when a renewal was handled within the last 3 minutes or a request was sent within
        // the last minute.
        if (nowMs - lastLeaseRenewAt < 180000 || nowMs - lastRenewAttemptAt < 60000) {
            return;
        }
        String token = GatewayHelper.getToken(context);
        if (token == null) {
            return;
        }
        Iterable leasedIds = OutboxManager.leasedIds(context);
        ArrayList positiveIds = new ArrayList();
        for (Object leasedId : leasedIds) {
            if (((Number) leasedId).longValue() > 0) {
                positiveIds.add(leasedId);
            }
        }
        // The same filter as the heartbeat: positive, distinct, at most 100 ids. With no leased
        // ids no request is sent, and lastRenewAttemptAt is left unchanged.
        List serverIds = CollectionsKt.take(CollectionsKt.distinct(positiveIds), 100);
        if (!serverIds.isEmpty()) {
            // Stamped before the request, so failures, non-2xx responses and IO errors are also
            // throttled.
            lastRenewAttemptAt = nowMs;
            HttpResponse response = null;
            try {
                response = BackendClient.request(context, "POST", token, "/device/messages/renew", new JSONObject().put("ids", new JSONArray(serverIds)));
                if (response.isSuccessful()) {
                    applyLeaseRenewal(context, serverIds, response.body);
                    return;
                }
                int code = response.code;
                // A 401 only shows the signed-out notification; other HTTP errors and IO failures
                // are dropped silently until the next allowed attempt.
                if (code == 401) {
                    GatewayHelper.showSignedOutNotification(context);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The gate uses last_heartbeat_at, which only a successful heartbeat writes, so after a
     * failure the next call tries again at once.
     */
    public static SendResult heartbeatIfDue(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
        long last = prefs.getLong("last_heartbeat_at", 0L);
        if (System.currentTimeMillis() - last < 60000) {
            return SendResult.SKIPPED;
        }
        return sendHeartbeat(context, true);
    }

    /**
     * Drops local leases the server did not confirm. The body must be a JSON object with a
     * "renewed" array of ids; if it can't be parsed or has no such array, nothing is deleted. For
     * example, sending [4, 7, 9] and getting renewed [4, 9] deletes the row with serverId 7, but
     * only while it is still in state 'received'.
     */
    public static void applyLeaseRenewal(Context context, List serverIds, String body) {
        Set renewed;
        if (serverIds.isEmpty()) {
            return;
        }
        // Stamped before parsing, so even an unparseable body counts as a renewal for renewLeases'
        // 3-minute throttle.
        lastLeaseRenewAt = System.currentTimeMillis();
        try {
            JSONObject o = new JSONObject(StringsKt.trim(body).toString());
            Object obj = null;
            JSONArray array = o.optJSONArray("renewed");
            if (array != null) {
                IntRange indices = RangesKt.until(0, array.length());
                ArrayList renewedIds = new ArrayList();
                IntIterator it = indices.iterator();
                while (it.hasNext()) {
                    // Entries that aren't numbers become -1 and are filtered out together with
                    // zero and negative ids.
                    Long id = Long.valueOf(array.optLong(it.nextInt(), -1));
                    long idValue = id.longValue();
                    Long positiveId = idValue > 0 ? id : null;
                    if (positiveId != null) {
                        renewedIds.add(positiveId);
                    }
                }
                obj = CollectionsKt.toSet(renewedIds);
            }
            renewed = (Set) obj;
        } catch (Exception e) {
            renewed = null;
        }
        if (renewed == null) {
            return;
        }
        List notRenewed = new ArrayList();
        for (Object serverId : serverIds) {
            // renewed holds Long values, and the long autoboxes to Long, so contains matches by
            // value.
            if (!renewed.contains(((Number) serverId).longValue())) {
                notRenewed.add(serverId);
            }
        }
        if (!notRenewed.isEmpty()) {
            if (!notRenewed.isEmpty()) {
                OutboxRepository outboxDao = OutboxDatabase.holder.database(context).outboxDao();
                // One placeholder per id, comma-separated; three ids give "IN (?,?,?)".
                StringBuilder sb = new StringBuilder("DELETE FROM outbox WHERE state = 'received' AND serverId IN (");
                int size = notRenewed.size();
                for (int i = 0; i < size; i++) {
                    sb.append("?");
                    if (i < size - 1) {
                        sb.append(",");
                    }
                }
                final String sql = sb.append(")").toString();
                // Runs as a write inside a transaction on the outbox database and returns the
                // number of rows changed by the DELETE.
                Number deleted = (Number) DBUtil.performBlocking(outboxDao.database, false, true, new Function1<SQLiteConnection, Integer>() {
                    @Override
                    public Integer invoke(SQLiteConnection connection) {
                        SQLiteStatement stmt = connection.prepare(sql);
                        try {
                            // SQLite bind indices start at 1, in the same order as the
                            // placeholders.
                            int index = 1;
                            for (Object serverId : notRenewed) {
                                stmt.bindLong(index, ((Number) serverId).longValue());
                                index++;
                            }
                            stmt.step();
                            return SQLiteConnectionUtil.getTotalChangedRows(connection);
                        } finally {
                            stmt.close();
                        }
                    }
                });
                // The status hub is only started when at least one row was actually deleted.
                if (deleted.intValue() > 0) {
                    GatewayStatusHub.start(context);
                }
            }
        }
    }

    public static SharedPreferences getGatewayPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
    }

    // -- Autoresponder store ---------------------------------------------------------------
    public static ArrayList loadRecentAutoresponses(Context context) {
        JSONArray recent;
        try {
            String json = context.getApplicationContext().getSharedPreferences("elrolio_autoresponder", Context.MODE_PRIVATE).getString("recent", null);
            if (json == null) {
                json = "[]";
            }
            recent = new JSONArray(json);
        } catch (Exception e) {
            recent = new JSONArray();
        }
        IntRange indices = RangesKt.until(0, recent.length());
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        IntIterator it = indices.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            result.add(Long.valueOf(recent.optLong(it.nextInt())));
        }
        return result;
    }

    /**
     * Prunes sender entries older than retentionMs, stamps the hashed sender with now, keeps only
     * recent times under an hour old plus now, and writes both keys in one apply. For example,
     * with a retention of 86400000, an entry 90000000 ms old is removed.
     */
    public static void recordAutoresponse(Context context, String address, long now, long retentionMs) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject senders = loadSenders(context);
        Iterator<String> keys = senders.keys();
        // The keys are copied into a list first, so removing entries doesn't disturb the live key
        // iterator.
        for (String key : SequencesKt.toList(SequencesKt.asSequence(keys))) {
            if (now - senders.optLong(key) > retentionMs) {
                senders.remove(key);
            }
        }
        senders.put(hashSenderKey(address), now);
        ArrayList recent = loadRecentAutoresponses(context);
        Collection lastHour = new ArrayList();
        for (Object sentAt : recent) {
            long t = ((Number) sentAt).longValue();
            if (now - t < 3600000) {
                lastHour.add(sentAt);
            }
        }
        List freshRecent = new ArrayList(lastHour.size() + 1);
        freshRecent.addAll(lastHour);
        freshRecent.add(Long.valueOf(now));
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("elrolio_autoresponder", Context.MODE_PRIVATE).edit().putString("senders", senders.toString());
        JSONArray array = new JSONArray(freshRecent);
        editor.putString("recent", array.toString()).apply();
    }

    public static void recordCheckInFailure(Context context, String error) {
        // The failure time is recorded as the last check-in with ok=false, which keeps
        // getStatusSnapshot from reporting online.
        SharedPreferences.Editor editor = getGatewayPrefs(context).edit().putLong("last_check_in_at", System.currentTimeMillis()).putBoolean("last_check_in_ok", false);
        editor.putString("last_error", error);
        editor.apply();
    }

    public static SendResult registerDevice(Context context) {
        try {
            String token = GatewayHelper.getToken(context);
            if (token == null) {
                return SendResult.NOT_SIGNED_IN;
            }
            String deviceId = getDeviceId(context);
            // A new id is written with commit, synchronously, so getDeviceId sees it before the
            // request and in later heartbeats.
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                getFlutterPrefs(context).edit().putString("flutter.device_id", deviceId).commit();
            }

            JSONObject json = new JSONObject();
            json.put("uuid", deviceId);
            String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
            // The device name is manufacturer and model joined by a space, then trimmed.
            json.put("name", StringsKt.trim(deviceName).toString());
            json.put("app_flavor", "full");
            String appVersion = null;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (Exception e) {
            }
            if (appVersion != null) {
                json.put("app_version", appVersion);
            }
            ArrayList sims = getActiveSims(context);
            if (sims != null) {
                json.put("sim_info", buildSimInfoJson(sims));
            }
            try {
                HttpResponse response = BackendClient.request(context, "POST", token, "/devices/register", json);
                if (response.isSuccessful()) {
                    // Success clears any earlier owned-by-other flag, which lets sendHeartbeat
                    // proceed again.
                    setOwnedByOtherAccount(context, false);
                    return SendResult.OK;
                }
                int code = response.code;
                if (code == 401) {
                    GatewayHelper.showSignedOutNotification(context);
                    return SendResult.UNAUTHORIZED;
                }
                if (code == 409) {
                    Context appContext = context.getApplicationContext();
                    // The shutdown and notification happen only on the first 409; later 409s just
                    // return OWNED_BY_OTHER_ACCOUNT.
                    if (!isOwnedByOtherAccount(appContext)) {
                        setOwnedByOtherAccount(appContext, true);
                        // Both enabled flags are cleared before the service is stopped, so
                        // isForegroundServiceEnabled reports false afterwards.
                        disableForegroundService(appContext);
                        appContext.stopService(new Intent(appContext, GatewayService.class));
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "elrolio_account");
                        builder.setSmallIcon(R.drawable.ic_stat_sms);
                        builder.setContentTitle("SMS gateway stopped");
                        builder.setContentText("This phone is linked to another Relayhub account.");
                        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                        bigStyle.bigText("This phone is linked to another Relayhub account. Sign in with that account, or remove the phone from it on relayhub.example.");
                        builder.setStyle(bigStyle);
                        // The same number serves as pending-intent request code and notification
                        // id, so a repeated notice replaces the earlier one.
                        builder.setContentIntent(GatewayHelper.createMainPendingIntent(appContext, 2004));
                        builder.setAutoCancel(true);
                        GatewayHelper.showNotification(appContext, 2004, builder);
                        GatewayStatusHub.start(appContext);
                    }
                    return SendResult.OWNED_BY_OTHER_ACCOUNT;
                }
                if (code == 429) {
                    return SendResult.RATE_LIMITED;
                }
                String msg = "Register failed: HTTP " + code;
                Log.e("DeviceRegistrar", msg);
                return SendResult.FAILED;
            } catch (IOException e) {
                return SendResult.FAILED;
            }
        } catch (Throwable thrown) {
            // Unexpected checked exceptions such as JSONException escape unchecked through
            // rethrow; IO errors were already mapped to FAILED.
            throw rethrow(thrown);
        }
    }

    // The subscription to send from: the stored one while it is valid and still active,
    // otherwise the system default SMS subscription.
    public static int getSendSubscriptionId(Context context) {
        int defaultSms = SubscriptionManager.getDefaultSmsSubscriptionId();
        Integer storedId = getGatewayPrefs(context).getInt("subscription_id", -1);
        Integer preferred = storedId == -1 ? null : storedId;
        if (preferred == null) {
            return defaultSms;
        }
        int candidate = preferred.intValue();
        if (!SubscriptionManager.isValidSubscriptionId(candidate)) {
            return defaultSms;
        }
        // Without READ_PHONE_STATE, activity can't be checked and the valid stored id is returned
        // as is.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            return candidate;
        }
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(SubscriptionManager.class);
        List activeIds = null;
        if (sm != null) {
            try {
                List activeSubscriptionInfoList = sm.getActiveSubscriptionInfoList();
                if (activeSubscriptionInfoList != null) {
                    Collection subscriptionIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(activeSubscriptionInfoList, 10));
                    for (Object item : activeSubscriptionInfoList) {
                        SubscriptionInfo it = (SubscriptionInfo) item;
                        subscriptionIds.add(Integer.valueOf(it.getSubscriptionId()));
                    }
                    activeIds = (List) subscriptionIds;
                }
            } catch (SecurityException e) {
            }
        }
        // Only a successfully read active list can override the stored id; a null list or a
        // SecurityException keeps it.
        if (activeIds != null && !activeIds.contains(preferred)) {
            candidate = defaultSms;
        }
        return candidate;
    }

    /**
     * Does nothing while signed out. The first run waits 5 minutes, and the check below rejects a
     * delay that would overflow when added to the current time. The policy is KEEP when scheduled
     * from outside, and APPEND_OR_REPLACE when a running HeartbeatWorker chains the next one.
     */
    public static void scheduleHeartbeat(Context context, ExistingWorkPolicy policy) {
        if (!GatewayHelper.hasToken(context)) {
            return;
        }

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(HeartbeatWorker.class);
        TimeUnit targetUnit = TimeUnit.MINUTES;
        builder.setInitialDelay(5L, targetUnit);
        if (Long.MAX_VALUE - System.currentTimeMillis() <= targetUnit.toMillis(5L)) {
            throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
        }
        // The heartbeat worker only runs with a connected network.
        Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, CollectionsKt.toSet(new LinkedHashSet()));
        builder.setConstraints(constraints);
        OneTimeWorkRequest buildRequest = builder.build();
        // The unique name means only one heartbeat chain exists, and the policy passed in decides
        // how a new request meets a pending one.
        WorkManager.getInstance(context).enqueueUniqueWork("gateway-heartbeat", policy, buildRequest);
    }

    /**
     * Requires a token, a device id and no owned-by-other flag before any network work. Then it
     * takes the in-flight flag, so it is not reentrant except for the single retry after
     * registration.
     */
    public static SendResult sendHeartbeat(Context context, boolean allowRegister) {
        String token = GatewayHelper.getToken(context);
        if (token == null) {
            return SendResult.NOT_SIGNED_IN;
        }
        String deviceId = getDeviceId(context);
        if (deviceId == null) {
            return SendResult.NOT_SIGNED_IN;
        }
        if (isOwnedByOtherAccount(context)) {
            return SendResult.OWNED_BY_OTHER_ACCOUNT;
        }
        // The check and the set happen together under lock, so two threads can't both start a
        // request.
        synchronized (lock) {
            if (heartbeatInFlight) {
                return SendResult.SKIPPED;
            }
            heartbeatInFlight = true;
        }
        try {
            Telemetry t = collectDeviceStatus(context, deviceId);
            JSONObject json = buildHeartbeatJson(t);
            try {
                HttpResponse response = BackendClient.request(context, "POST", token, "/devices/heartbeat", json);
                if (response.isSuccessful()) {
                    // last_heartbeat_at is written only on success, which is what heartbeatIfDue
                    // checks.
                    getGatewayPrefs(context).edit().putLong("last_heartbeat_at", System.currentTimeMillis()).apply();
                    Iterable serverIds = t.sendingIds;
                    Collection positiveIds = new ArrayList();
                    for (Object serverId : serverIds) {
                        if (((Number) serverId).longValue() > 0) {
                            positiveIds.add(serverId);
                        }
                    }
                    List sendingIds = CollectionsKt.take(CollectionsKt.distinct(positiveIds), 100);
                    // The heartbeat body is also a lease reply: ids missing from its "renewed"
                    // array are deleted by applyLeaseRenewal.
                    applyLeaseRenewal(context, sendingIds, response.body);
                    return SendResult.OK;
                }
                int code = response.code;
                if (code == 401) {
                    GatewayHelper.showSignedOutNotification(context);
                    return SendResult.UNAUTHORIZED;
                }
                // A 404 is answered by registering and retrying once with allowRegister false, so
                // a second 404 can't recurse again.
                if (code == 404 && allowRegister) {
                    SendResult reg = registerDevice(context);
                    switch (reg) {
                        case OK:
                            // The flag must be cleared before the nested call; otherwise it would
                            // see its own request in flight and return SKIPPED.
                            heartbeatInFlight = false;
                            return sendHeartbeat(context, false);
                        default:
                            return reg;
                    }
                }
                if (code == 429) {
                    return SendResult.RATE_LIMITED;
                }
                String msg = "Heartbeat failed: HTTP " + code;
                Log.e("Heartbeat", msg);
                return SendResult.FAILED;
            } catch (IOException e) {
                return SendResult.FAILED;
            }
        } finally {
            // Released on every exit, including exceptions thrown while collecting or building the
            // telemetry.
            heartbeatInFlight = false;
        }
    }

    /**
     * Returns the hashed-sender map of last reply times; missing or corrupt JSON yields an empty
     * object.
     */
    public static JSONObject loadSenders(Context context) {
        try {
            String json = context.getApplicationContext().getSharedPreferences("elrolio_autoresponder", Context.MODE_PRIVATE).getString("senders", null);
            if (json == null) {
                json = "{}";
            }
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Writes both stores so the setting stays off whichever store isForegroundServiceEnabled
     * consults.
     */
    public static void disableForegroundService(Context context) {
        getGatewayPrefs(context).edit().putBoolean("enabled", false).apply();
        getFlutterPrefs(context).edit().putBoolean("flutter.foreground_service_enabled", false).apply();
    }

    public static void setOwnedByOtherAccount(Context context, boolean owned) {
        getGatewayPrefs(context).edit().putBoolean("owned_by_other_account", owned).apply();
    }

    /**
     * Persists the flag first, then has a live service instance refresh its foreground state and
     * wake, and finally restarts the status hub so the UI picks up the change.
     */
    public static void setPaused(Context context, boolean paused) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("paused", paused).apply();

        GatewayService svc = GatewayService.instance;
        if (svc != null) {
            svc.refreshForegroundState();
            svc.wake();
        }

        GatewayStatusHub.start(context);
    }

    /**
     * At most the first 4 SIMs are included. Null carrier or display name become JSON null, so
     * each entry always has all three keys.
     */
    public static JSONArray buildSimInfoJson(List sims) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object obj : CollectionsKt.take(sims, 4)) {
            SimInfo s = (SimInfo) obj;
            JSONObject sim = new JSONObject();
            sim.put("slot", s.slot);
            Object carrier = s.carrier;
            if (carrier == null) {
                carrier = JSONObject.NULL;
            }
            sim.put("carrier", carrier);
            Object displayName = s.displayName;
            if (displayName == null) {
                displayName = JSONObject.NULL;
            }
            sim.put("displayName", displayName);
            array.put(sim);
        }
        return array;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T has no runtime effect, so the original throwable escapes unchanged; the
        // RuntimeException return type only lets callers write "throw rethrow(t)" to end a branch.
        throw (T) thrown;
    }
}
