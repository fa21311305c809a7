/*
 * Sends outbox rows as SMS and answers the gateway's questions about permission and system quota.
 * send checks permission and splits the body to learn its part count. It then records a new
 * attempt through OutboxManager and hands the text to SmsSender, tagged with an OutboxRef for that
 * attempt; split and radio failures are written back as error codes. reloadRateLimit copies the
 * pacing settings from preferences into the shared token bucket. remainingSystemQuota works out
 * how many more messages the 30-per-30-minutes cap still allows.
 */
package app.gateway.outbox;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import androidx.room.util.DBUtil;

import app.elrolio.app.gateway.OutboxDatabase;
import sending.SmsSender;
import app.elrolio.bridge2.GatewayHelper;
import app.elrolio.bridge2.SmsUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

public abstract class GatewaySender {
    /**
     * Shared across the process. reloadRateLimit changes it while holding its monitor, so code
     * that reads or spends tokens has to lock the same object to see consistent values.
     */
    public static final TokenBucket rateLimitState = new TokenBucket();

    public static void reloadRateLimit(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        TokenBucket tokenBucket = rateLimitState;
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        // If these settings were never saved, the defaults are one message every 2000 ms with a
        // burst of 1.
        long intervalMs = sharedPreferences.getLong("send_interval_ms", 2000L);
        SharedPreferences sharedPreferences2 = context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences2, "getSharedPreferences(...)");
        int burst = sharedPreferences2.getInt("send_burst", 1);
        synchronized (tokenBucket) {
            // The interval is clamped to 250 ms through 10 minutes and the burst to 1 through 30.
            // Example: a saved burst of 50 becomes 30, and an interval of 100 ms becomes 250.
            tokenBucket.refillIntervalMs = RangesKt.coerceIn(intervalMs, 250L, 600000L);
            tokenBucket.maxTokens = RangesKt.coerceIn(burst, 1, 30);
            // Lowering the burst also removes tokens already saved up, so the new limit applies at
            // once. Example: 12 tokens with a new maximum of 5 leave 5; raising the maximum leaves
            // the count as it is.
            double tokens = tokenBucket.tokens;
            double maxTokens = tokenBucket.maxTokens;
            if (tokens > maxTokens) {
                tokens = maxTokens;
            }
            tokenBucket.tokens = tokens;
        }
    }

    public static boolean canSendSms(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Either the full SMS permission set or SEND_SMS alone is enough to send. The full set
        // also decides which SmsSender path send takes.
        return GatewayHelper.hasSmsPermissions(context) || GatewayHelper.hasPermission(context, "android.permission.SEND_SMS");
    }

    public static boolean send(Context context, OutboxMessage outboxMessage) {
        int partCount;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(outboxMessage, "row");
        String recipient = outboxMessage.recipient;
        String body = outboxMessage.body;
        long id = outboxMessage.id;
        long serverId = outboxMessage.serverId;
        // Without permission, send returns false before any attempt is recorded.
        if (!canSendSms(context)) {
            return false;
        }
        boolean hasSmsPermissions = GatewayHelper.hasSmsPermissions(context);
        int sendSubscriptionId = DeviceGateway.getSendSubscriptionId(context);
        // The part count comes from divideMessage on the chosen subscription, so a long text
        // counts as several parts. A body that cannot be split marks the row "encode_failed", and
        // nothing is sent.
        try {
            partCount = SmsUtils.smsManagerFor(context, sendSubscriptionId).divideMessage(body).size();
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder("Could not split message ");
            sb.append(serverId);
            String msg = sb.toString();
            Intrinsics.checkNotNullParameter(msg, "msg");
            Log.e("GatewaySender", msg);
            OutboxManager.failReport(context, id, "encode_failed", "The message could not be prepared for sending");
            return false;
        }
        // applyReport records the attempt with its part count and subscription and returns the
        // attempt number through attemptRef. If that stays null, send stops before reaching the
        // radio.
        Ref.ObjectRef attemptRef = new Ref.ObjectRef();
        OutboxManager.applyReport(context, id, new DeliveryUpdate(partCount, Integer.valueOf(sendSubscriptionId), attemptRef));
        Integer attempt = (Integer) attemptRef.element;
        if (attempt == null) {
            return false;
        }
        OutboxRef outboxRef = new OutboxRef(id, attempt.intValue());
        try {
            // The full permission set uses sendSms; SEND_SMS alone uses sendSmsOnSubscription.
            // Both are tagged with the same ref.
            if (hasSmsPermissions) {
                SmsSender.sendSms(context, recipient, body, sendSubscriptionId, outboxRef);
            } else {
                SmsSender.sendSmsOnSubscription(context, recipient, body, sendSubscriptionId, outboxRef);
            }
            String msg = "Message " + serverId + " handed to the radio (" + partCount + " part(s), attempt " + attempt.intValue() + ")";
            Intrinsics.checkNotNullParameter(msg, "msg");
            // true means only that the message was handed off, not that it was sent or delivered.
            return true;
        } catch (SecurityException e2) {
            String msg = "SEND_SMS missing for message " + serverId;
            Intrinsics.checkNotNullParameter(msg, "msg");
            Log.e("GatewaySender", msg);
            OutboxManager.failRef(context, outboxRef, "no_permission", "SMS permission missing on the phone");
            return false;
        } catch (Exception e3) {
            String msg = "Sending message " + serverId + " failed";
            Intrinsics.checkNotNullParameter(msg, "msg");
            Log.e("GatewaySender", msg);
            OutboxManager.failRef(context, outboxRef, "send_rejected", "Android refused to send the message");
            return false;
        }
    }

    public static int remainingSystemQuota(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        RoleManager roleManager;
        boolean isDefaultSmsApp;
        // On Android 10 and later the SMS role decides whether this app is the default. On older
        // versions, or when the role is unavailable, the system's default SMS package is compared
        // with this app's package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (roleManager = context.getSystemService(RoleManager.class)) != null
                && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
            isDefaultSmsApp = roleManager.isRoleHeld(RoleManager.ROLE_SMS);
        } else {
            isDefaultSmsApp = Intrinsics.areEqual(Telephony.Sms.getDefaultSmsPackage(context), context.getPackageName());
        }
        // Apps that are not the default SMS app may send only 30 messages per 30 minutes.
        if (!isDefaultSmsApp) {
            // The cap applies only while "respect_system_limit" is on, and it defaults to on.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
            if (sharedPreferences.getBoolean("respect_system_limit", true)) {
                // The window is the last 1,800,000 ms, which is 30 minutes. The count runs
                // read-only, outside a transaction, and blocks the calling thread. Example: a
                // count of 12 leaves 18, and a count of 34 gives -4, which is floored to 0.
                long since = System.currentTimeMillis() - 1800000L;
                int remaining = 30 - ((Number) DBUtil.performBlocking(OutboxDatabase.holder.database(context).outboxDao().database, true, false, new OutboxQuery(since, 2))).intValue();
                if (remaining < 0) {
                    return 0;
                }
                return remaining;
            }
        }
        // The default SMS app, or a turned-off limit, is treated as unlimited.
        return Integer.MAX_VALUE;
    }
}
