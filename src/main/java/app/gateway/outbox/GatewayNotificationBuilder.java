package app.gateway.outbox;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.elrolio.app.MainActivity;
import app.elrolio.app.gateway.GatewayService;
import app.elrolio.full.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stateless, so one shared instance serves every caller.
 */
public final class GatewayNotificationBuilder {
    public static final GatewayNotificationBuilder instance = new GatewayNotificationBuilder();
    /**
     * Maps a snapshot state to its label. Unknown or null states fall back to "Offline" below.
     */
    public static final Object statusLabels = f4.v_2.S(new e4.e_2("online", "Online"), new e4.e_2("sending", "Sending"), new e4.e_2("paused", "Paused"), new e4.e_2("needs_attention", "Needs attention"), new e4.e_2("offline", "Offline"), new e4.e_2("signed_out", "Signed out"));

    public final Notification buildNotification(Context context, GatewayStatusSnapshot snapshot) {
        // Without a snapshot, paused comes from the saved "paused" flag, defaulting to false.
        boolean paused;
        if (snapshot != null) {
            paused = snapshot.paused;
        } else {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", 0);
            t4.g_2.d(sharedPreferences, "getSharedPreferences(...)");
            paused = sharedPreferences.getBoolean("paused", false);
        }
        // Shown only when there is no snapshot yet.
        String status = "Starting…";
        if (snapshot != null) {
            String state = snapshot.state;
            int queue = snapshot.queue;
            long lastSentAt = snapshot.lastSentAt;
            b5.d1_2 formatTime = new b5.d1_2(1, this, GatewayNotificationBuilder.class, "formatTime", "formatTime(J)Ljava/lang/String;", 0, 0, 2);
            String label = (String) ((Map) statusLabels).get(state);
            String[] labels = {label != null ? label : "Offline"};
            ArrayList parts = new ArrayList<>(new f4.g_2(0, labels));
            // The queue and last-send parts appear only when positive. Example text: "Sending · 3
            // queued · last sent …".
            if (queue > 0) {
                parts.add(queue + " queued");
            }
            if (lastSentAt > 0) {
                parts.add("last sent " + formatTime.i(Long.valueOf(lastSentAt)));
            }
            status = f4.j.c0(parts, " · ", null, null, null, 62);
        }
        w.p_2 notificationBuilder = new w.p_2(context, "gateway");
        notificationBuilder.t.icon = R.drawable.ic_stat_sms;
        notificationBuilder.e = w.p_2.c("SMS gateway");
        notificationBuilder.f = w.p_2.c(status);
        notificationBuilder.d(2, true);
        notificationBuilder.d(8, true);
        notificationBuilder.j = false;
        notificationBuilder.n = "service";
        notificationBuilder.i = -1;
        notificationBuilder.r = 1;
        Intent intent = new Intent(context, (Class<?>) MainActivity.class);
        // 335544320 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP, needed to start an
        // activity from outside one.
        intent.addFlags(335544320);
        // 201326592 is FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE. Request codes 1101, 1102 and 1103
        // keep the pause, resume and open intents from replacing each other.
        PendingIntent activity = PendingIntent.getActivity(context, 1103, intent, 201326592);
        t4.g_2.d(activity, "getActivity(...)");
        notificationBuilder.g = activity;
        String attention = null;
        if (snapshot != null) {
            List issues = snapshot.issues;
            // Only the first matching issue is shown, in this priority order: send permission,
            // then network, then default SMS app.
            if (issues.contains("no_permission_send_sms")) {
                attention = "Allow SMS Flow to send SMS.";
            } else if (issues.contains("no_network")) {
                attention = "No internet connection.";
            } else if (issues.contains("not_default_sms_app")) {
                attention = "Make SMS Flow the default SMS app to send more than 30 messages per 30 minutes.";
            }
        }
        if (attention != null) {
            w.o_2 bigTextStyle = new w.o_2();
            bigTextStyle.b = w.p_2.c(status + "\n" + attention);
            notificationBuilder.e(bigTextStyle);
        }
        // Exactly one of Resume or Pause is offered, chosen by the current paused state.
        if (paused) {
            PendingIntent service = PendingIntent.getService(context, 1102, new Intent(context, (Class<?>) GatewayService.class).setAction("app.elrolio.full.gateway.RESUME"), 201326592);
            t4.g_2.d(service, "getService(...)");
            notificationBuilder.a("Resume", service);
        } else {
            PendingIntent service2 = PendingIntent.getService(context, 1101, new Intent(context, (Class<?>) GatewayService.class).setAction("app.elrolio.full.gateway.PAUSE"), 201326592);
            t4.g_2.d(service2, "getService(...)");
            notificationBuilder.a("Pause", service2);
        }
        Intent intent2 = new Intent(context, (Class<?>) MainActivity.class);
        intent2.addFlags(335544320);
        // Same request code and intent as the tap target, so "Open" reuses that PendingIntent.
        PendingIntent activity2 = PendingIntent.getActivity(context, 1103, intent2, 201326592);
        t4.g_2.d(activity2, "getActivity(...)");
        notificationBuilder.a("Open", activity2);
        Notification notification = notificationBuilder.b();
        t4.g_2.d(notification, "build(...)");
        return notification;
    }
}
