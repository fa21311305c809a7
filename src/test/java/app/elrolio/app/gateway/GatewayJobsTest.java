/*
 * Robolectric tests that drive the gateway's WorkManager jobs and service from start to finish.
 * setUp registers TOKEN with app.backend, stores it and device_id in the Flutter preferences,
 * takes the SMS role, shortens the send interval and starts the app. Each test queues messages on
 * the backend, starts the gateway over the sms_flow/sms channel, runs due work or services, and
 * uses RadioShadow to record sends and replay sent and delivered results. Assertions read the
 * backend's request log and the outbox rows looked up by server id.
 */
package app.elrolio.app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import app.elrolio.testing.AppHarness;
import app.elrolio.testing.RadioShadow;
import app.gateway.outbox.DeviceGateway;
import app.gateway.outbox.GatewayJob;
import app.gateway.outbox.OutboxMessage;
import app.gateway.outbox.OutboxRepository;
import app.gateway.outbox.OutboxRowWriter;
import app.gateway.outbox.SendResult;

import java.util.List;

import androidx.room.util.DBUtil;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** The gateway's background jobs as the app runs them, against the backend stand-in and the radio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioShadow.class)
public class GatewayJobsTest {
    /**
     * The bearer token that every queued message and claim is tied to; the heartbeat test later
     * switches to token-2.
     */
    private static final String TOKEN = "token-1";
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // RadioShadow keeps its sends in static state, so clearing it first keeps counts such as
        // sends.size() per test.
        RadioShadow.clear();
        app = new AppHarness();
        app.backend.addAccount(TOKEN);
        app.setFlutterPref("auth_token", TOKEN);
        app.setFlutterPref("device_id", "dev-1");
        app.holdSmsRole();
        // A 250 ms interval lets queued messages go out in quick succession within one test.
        DeviceGateway.getGatewayPrefs(app.context).edit().putLong("send_interval_ms", 250).commit();
        // Granted so the gateway can post the notification that notificationTitle reads back.
        Shadows.shadowOf((Application) app.context).grantPermissions("android.permission.POST_NOTIFICATIONS");
        app.start(null);
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** startGateway, then the due work registers the phone, claims the queue and sends it. */
    @Test
    public void startedGatewayClaimsAndSendsThroughTheWorker() throws Exception {
        queue(101, 102, 103);
        app.call("sms_flow/sms", "startGateway", null);
        // Runs every WorkManager job that is due, which here covers registering, claiming and
        // sending.
        app.runDueWork();
        List<String> log = app.backend.log();
        // The whole log is the failure message, so a mismatch shows every request the backend saw.
        assertTrue(log.toString(), log.contains("register uuid=dev-1 name=robolectric robolectric -> 201"));
        assertTrue(log.toString(), log.contains("claim device=dev-1 ids=[101, 102, 103]"));
        assertEquals(3, RadioShadow.sends.size());
        assertEquals("+1555000101", RadioShadow.sends.get(0).address);
        for (long id = 101; id <= 103; id++) {
            // Rows stay in sending with one attempt because no sent result has been replayed yet.
            assertEquals("sending", row(id).state);
            assertEquals(1, row(id).attempts);
        }
    }

    /** startGateway through the service: its loop claims and sends under a wake lock, manualSync wakes it, Pause/Resume. */
    @Test
    public void serviceLoopSendsWakesOnManualSyncAndPauses() throws Exception {
        app.setFlutterPref("foreground_service_enabled", true);
        queue(201, 202);
        app.call("sms_flow/sms", "startGateway", null);
        app.runServices();
        AppHarness.await(() -> RadioShadow.sends.size() == 2);
        // getTimesHeld above zero proves the loop took the wake lock, and the await before it
        // proves the lock was released after the sends.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        AppHarness.await(() -> !lock.isHeld());
        assertTrue(Shadows.shadowOf(lock).getTimesHeld() > 0);
        // -1 is Activity.RESULT_OK, the success value of the sent broadcast.
        RadioShadow.answerSent(app.context, -1);
        AppHarness.drainBackground();
        queue(203);
        // manualSync makes the running loop claim and send 203 without another startGateway.
        app.call("sms_flow/sms", "manualSync", null);
        AppHarness.await(() -> RadioShadow.sends.size() == 3);
        // Pause and resume arrive as service intents and show only in the paused flag; running
        // stays true across both.
        app.context.startService(new Intent(app.context, GatewayService.class).setAction(GatewayService.ACTION_PAUSE));
        app.runServices();
        assertTrue(DeviceGateway.getGatewayPrefs(app.context).getBoolean("paused", false));
        app.context.startService(new Intent(app.context, GatewayService.class).setAction(GatewayService.ACTION_RESUME));
        app.runServices();
        assertFalse(DeviceGateway.getGatewayPrefs(app.context).getBoolean("paused", true));
        assertTrue(GatewayService.running);
    }

    /** The radio's sent and delivered results, through the receiver, move the rows. */
    @Test
    public void radioResultsMoveRows() throws Exception {
        queue(301, 302);
        app.call("sms_flow/sms", "startGateway", null);
        app.runDueWork();
        RadioShadow.answerSent(app.context, -1);
        AppHarness.drainBackground();
        assertEquals("sent", row(301).state);
        assertTrue(DeviceGateway.getGatewayPrefs(app.context).getLong("last_sent_at", 0) > 0);
        // Marking the second send answered keeps status 0 off 302, so it applies to 301; the flag
        // is then cleared so 0x40 reaches 302, giving delivered and failed with not_delivered.
        RadioShadow.sends.get(1).deliveredAnswered = true;
        RadioShadow.answerDelivered(app.context, 0);
        RadioShadow.sends.get(1).deliveredAnswered = false;
        RadioShadow.answerDelivered(app.context, 0x40);
        AppHarness.drainBackground();
        assertEquals("delivered", row(301).state);
        assertEquals("failed", row(302).state);
        assertEquals("not_delivered", row(302).errorCode);
    }

    /** Each terminal state is posted by StatusReportWorker and the row marked reported or dropped. */
    @Test
    public void statusReportsArePostedAndMarked() throws Exception {
        queue(401, 402);
        app.call("sms_flow/sms", "startGateway", null);
        app.runDueWork();
        // Fires the first part's sent callback directly with -1, so 401 becomes sent without going
        // through RadioShadow's answer helpers.
        RadioShadow.sends.get(0).sent.get(0).send(app.context, -1, null);
        AppHarness.drainBackground();
        // The next status post gets 429, so the row stays unreported and the following run posts
        // it again.
        app.backend.failNext("/device/messages/status", 429, null);
        app.runDueWork();
        assertNull(row(401).reportedState);
        app.runDueWork();
        assertEquals("sent", app.backend.stateOf(401));
        assertEquals("sent", row(401).reportedState);
        // Result 1 is GENERIC_FAILURE, which is not retryable, so 402 goes straight to failed.
        RadioShadow.sends.get(1).sent.get(0).send(app.context, 1, null);
        AppHarness.drainBackground();
        // A 410 drops the report instead of retrying it: reportDropped is set and reportedState
        // stays null.
        app.backend.failNext("/device/messages/status", 410, null);
        app.runDueWork();
        assertEquals("failed", row(402).state);
        assertTrue(row(402).reportDropped);
        assertNull(row(402).reportedState);
    }

    /** Heartbeat registers on 404; a phone owned by another account turns the gateway off. */
    @Test
    public void heartbeatRegistersAndOtherAccountStopsTheGateway() throws Exception {
        // Granted so the heartbeat can read SIM details, checked below through sim_info.
        Shadows.shadowOf((Application) app.context).grantPermissions("android.permission.READ_PHONE_STATE");
        GatewayJob.HEARTBEAT.schedule(app.context);
        app.runDueWork();
        // The first heartbeat gets 404 for an unknown device, registers it, then sends the
        // heartbeat again with an empty queue.
        assertEquals(List.of("heartbeat device=dev-1 -> 404", "register uuid=dev-1 name=robolectric robolectric -> 201",
                "heartbeat device=dev-1 queue=0 renewed=[]"), app.backend.log());
        // The next heartbeat is chained behind the one that ran.
        assertTrue(AppHarness.offMain(() -> WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("gateway-heartbeat").get())
                .stream().anyMatch(info -> !info.getState().isFinished()));
        queue(501);
        app.call("sms_flow/sms", "manualSync", null);
        app.runDueWork();
        // Clearing last_heartbeat_at makes a heartbeat due; the first call posts to the backend
        // and so runs off the main thread, while the immediate second finds it recent and returns
        // SKIPPED.
        DeviceGateway.getGatewayPrefs(app.context).edit().remove("last_heartbeat_at").commit();
        assertEquals(SendResult.OK, AppHarness.offMain(() -> DeviceGateway.heartbeatIfDue(app.context)));
        assertEquals(SendResult.SKIPPED, DeviceGateway.heartbeatIfDue(app.context));
        JSONObject beat = new JSONObject(app.backend.lastHeartbeat("dev-1"));
        assertEquals(80, beat.getInt("battery"));
        assertTrue(beat.getBoolean("charging"));
        // Message 501 was claimed and is in sending, so the queue size is 1 and its id is listed
        // in sending_ids.
        assertEquals(1, beat.getInt("queue_size"));
        assertEquals("[501]", beat.getJSONArray("sending_ids").toString());
        assertEquals("Stand-in Mobile", beat.getJSONArray("sim_info").getJSONObject(0).getString("carrier"));

        // The same device_id under a second account gets 409 on register, which marks the phone as
        // owned by another account, turns the foreground service preference off and posts
        // notification 2004.
        app.backend.addAccount("token-2");
        app.setFlutterPref("auth_token", "token-2");
        app.setFlutterPref("foreground_service_enabled", true);
        DeviceGateway.getGatewayPrefs(app.context).edit().remove("last_heartbeat_at").commit();
        app.call("sms_flow/sms", "startGateway", null);
        app.runDueWork();
        assertTrue(app.backend.log().contains("register uuid=dev-1 name=robolectric robolectric -> 409"));
        assertTrue(DeviceGateway.isOwnedByOtherAccount(app.context));
        assertFalse(DeviceGateway.isForegroundServiceEnabled(app.context));
        assertEquals("SMS gateway stopped", notificationTitle(app.context, 2004));
    }

    /** Reconcile fails stuck rows, re-enqueues missing reports and prunes old rows. */
    @Test
    public void reconcileFailsStuckRowsReportsAndPrunes() throws Exception {
        // Times are relative to now: 601 is sending with its last attempt 31 minutes ago, 602
        // received 26 minutes ago, 603 and 604 sent 8 days ago, and 605 failed 31 days ago.
        long now = System.currentTimeMillis();
        long min = 60_000L;
        long day = 24 * 60 * min;
        // Queued on the backend so the status posts at the end have server rows to update.
        queue(601, 602, 603);
        insert(601, "sending", now - 40 * min, now - 31 * min, null);
        insert(602, "received", now - 26 * min, 0, null);
        insert(603, "sent", now - 8 * day, now - 8 * day, null);
        // Same age as 603 but already reported, so this row is pruned while the unreported 603 is
        // kept for its report.
        insert(604, "sent", now - 8 * day, now - 8 * day, "sent");
        insert(605, "failed", now - 31 * day, now - 31 * day, null);
        GatewayJob.OUTBOX_RECONCILE.schedule(app.context);
        app.runDueWork();
        assertEquals("send_timeout", row(601).errorCode);
        assertEquals("expired_on_device", row(602).errorCode);
        assertEquals("sent", row(603).state);
        assertNull(row(604));
        assertNull(row(605));
        // A second run posts the reports that reconcile enqueued for 601, 602 and 603.
        app.runDueWork();
        assertEquals("failed", app.backend.stateOf(601));
        assertEquals("failed", app.backend.stateOf(602));
        assertEquals("sent", app.backend.stateOf(603));
    }

    /**
     * Each id doubles as the number suffix and the text, e.g. 101 gives +1555000101 and Message
     * 101.
     */
    private void queue(long... ids) {
        for (long id : ids) app.backend.queue(TOKEN, id, "+1555000" + id, "Message " + id, null);
    }

    private OutboxMessage row(long serverId) throws Exception {
        // Room rejects queries on the main thread by default, so the lookup runs through offMain.
        return AppHarness.offMain(() -> OutboxDatabase.holder.database(app.context).outboxDao().findByServerId(serverId));
    }

    private void insert(long serverId, String state, long createdAt, long lastAttemptAt, String reported) throws Exception {
        // The field after createdAt takes lastAttemptAt, or createdAt when it is 0; sent rows also
        // get createdAt in a later field, null otherwise.
        OutboxMessage row = new OutboxMessage(0L, serverId, "+1555000" + serverId, "Message " + serverId, null, null, state,
                1, null, null, 1, 0, 0, 0L, 0L, createdAt, lastAttemptAt > 0 ? lastAttemptAt : createdAt, lastAttemptAt, 0L,
                state.equals("sent") ? createdAt : null, reported, false);
        AppHarness.offMain(() -> {
            OutboxRepository repository = OutboxDatabase.holder.database(app.context).outboxDao();
            // Writes the row through OutboxRowWriter in a blocking, writable transaction on the
            // repository's database.
            return DBUtil.performBlocking(repository.database, false, true, new OutboxRowWriter(repository, row, 1));
        });
    }

    /**
     * Returns the android.title extra of the active notification with this id, or null when none
     * is showing.
     */
    static String notificationTitle(android.content.Context context, int id) {
        for (StatusBarNotification n : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == id) return String.valueOf(n.getNotification().extras.getCharSequence("android.title"));
        }
        return null;
    }

}
