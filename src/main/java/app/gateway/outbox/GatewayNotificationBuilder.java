/*
 * Builds the ongoing status notification for the SMS gateway from an optional status snapshot.
 * With a snapshot, a state label, the queue size and the last send time are joined into one status
 * line, the first matching issue adds a hint to the expanded view, and the snapshot's paused flag
 * picks the Pause or Resume action. Without one, the text reads "Starting…" and the paused flag
 * comes from the saved gateway preferences. Tapping the body and the Open action both lead to
 * MainActivity.
 */
package app.gateway.outbox;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.elrolio.app.MainActivity;
import app.elrolio.app.gateway.GatewayService;
import app.elrolio.full.R;

import androidx.core.app.NotificationCompat;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class GatewayNotificationBuilder {
    /**
     * One shared instance serves every caller, since building keeps no state between calls.
     */
    public static final GatewayNotificationBuilder instance = new GatewayNotificationBuilder();
    /**
     * Maps snapshot state codes to display labels. It is typed as Object, so buildNotification
     * casts it to Map before the lookup.
     */
    public static final Object statusLabels = MapsKt.mapOf(new Pair("online", "Online"), new Pair("sending", "Sending"), new Pair("paused", "Paused"), new Pair("needs_attention", "Needs attention"), new Pair("offline", "Offline"), new Pair("signed_out", "Signed out"));

    public final Notification buildNotification(Context context, GatewayStatusSnapshot snapshot) {
        boolean paused;
        if (snapshot != null) {
            paused = snapshot.paused;
        } else {
            // With no snapshot yet, the stored "paused" flag decides which action is offered; it
            // defaults to false, so Pause is shown.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
            paused = sharedPreferences.getBoolean("paused", false);
        }
        String status = "Starting…";
        if (snapshot != null) {
            String state = snapshot.state;
            int queue = snapshot.queue;
            long lastSentAt = snapshot.lastSentAt;
            String label = (String) ((Map) statusLabels).get(state);
            // A state missing from statusLabels, or null, shows as "Offline". Example: state
            // "sending", queue 3 and a last send time give "Sending · 3 queued · last sent 2:05
            // PM", while state "online", queue 0 and lastSentAt 0 give just "Online".
            String[] labels = {label != null ? label : "Offline"};
            ArrayList parts = new ArrayList<>(Arrays.asList(labels));
            if (queue > 0) {
                parts.add(queue + " queued");
            }
            if (lastSentAt > 0) {
                parts.add("last sent " + formatTime(lastSentAt));
            }
            status = String.join(" · ", parts);
        }
        // On Android 8 and later, channel "gateway" must be registered before this notification
        // can show.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "gateway");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_sms);
        notificationBuilder.setContentTitle("SMS gateway");
        notificationBuilder.setContentText(status);
        // Ongoing stops the user from swiping it away, and only-alert-once lets later rebuilds
        // with new status text replace it silently.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one on top
        // of it.
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 1101, 1102 and 1103 keep the pause, resume and open intents from replacing
        // each other.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1103, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intrinsics.checkNotNullExpressionValue(contentIntent, "getActivity(...)");
        notificationBuilder.setContentIntent(contentIntent);
        // At most one hint is shown, checked in this order: send permission, network, default SMS
        // app. Example: issues holding both "no_network" and "not_default_sms_app" show only the
        // network hint.
        String attention = null;
        if (snapshot != null) {
            List issues = snapshot.issues;
            if (issues.contains("no_permission_send_sms")) {
                attention = "Allow SMS Flow to send SMS.";
            } else if (issues.contains("no_network")) {
                attention = "No internet connection.";
            } else if (issues.contains("not_default_sms_app")) {
                attention = "Make SMS Flow the default SMS app to send more than 30 messages per 30 minutes.";
            }
        }
        if (attention != null) {
            // The collapsed view shows only the status line; the expanded style repeats it and
            // puts the hint on a second line.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(status + "\n" + attention);
            notificationBuilder.setStyle(bigTextStyle);
        }
        // Exactly one of Resume or Pause is added; each starts GatewayService with an action
        // string naming the request.
        if (paused) {
            PendingIntent resumeIntent = PendingIntent.getService(context, 1102, new Intent(context, GatewayService.class).setAction("app.elrolio.full.gateway.RESUME"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intrinsics.checkNotNullExpressionValue(resumeIntent, "getService(...)");
            notificationBuilder.addAction(0, "Resume", resumeIntent);
        } else {
            PendingIntent pauseIntent = PendingIntent.getService(context, 1101, new Intent(context, GatewayService.class).setAction("app.elrolio.full.gateway.PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intrinsics.checkNotNullExpressionValue(pauseIntent, "getService(...)");
            notificationBuilder.addAction(0, "Pause", pauseIntent);
        }
        Intent intent2 = new Intent(context, MainActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This uses the same request code and an equal intent as the content intent, so with
        // FLAG_UPDATE_CURRENT it resolves to the same pending intent.
        PendingIntent openIntent = PendingIntent.getActivity(context, 1103, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intrinsics.checkNotNullExpressionValue(openIntent, "getActivity(...)");
        notificationBuilder.addAction(0, "Open", openIntent);
        Notification notification = notificationBuilder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        return notification;
    }

    /** The time of day of an epoch-millisecond instant, in the device's short format. */
    public final String formatTime(long ms) {
        // Uses the default locale and time zone when called, and drops the date part.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ms));
    }
}
