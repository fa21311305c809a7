/*
 * These Robolectric tests check the outbox gateway against the fake backend and shadowed radio
 * that AppHarness and RadioShadow provide. They cover send pacing and the quota for an app that is
 * not the default, retry delays and caps after radio failures, how rows change state, lease
 * renewal after the server hands messages out again, and the error code each kind of sync failure
 * gives. setUp gives every test the same start: an account on the backend, a matching token and
 * device id in the app prefs, the SMS role held and notification permission granted. The helpers
 * at the end run database and engine calls through AppHarness.offMain and build OutboxMessage rows
 * by hand, so single transitions can be tested without a real send.
 */
package app.gateway.outbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import androidx.room.util.DBUtil;

import app.elrolio.app.gateway.OutboxDatabase;
import app.elrolio.testing.AppHarness;
import app.elrolio.testing.RadioShadow;
import app.send.tracker.PartResultTask;
import app.send.tracker.SendStatus;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import outbox.SimInfo;

/** The rules the gateway jobs rest on: rate limit and quota, retries, row transitions, leases, sync failures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioShadow.class)
public class GatewayRulesTest {
    /**
     * The same token is registered on the backend, written to the prefs and used for every queued
     * message; syncFailuresGiveTheirCodes swaps the pref to an unknown value to get a 401.
     */
    private static final String TOKEN = "token-1";
    private AppHarness app;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // RadioShadow keeps its sends in a static list, so it is cleared here or counts would
        // carry over between tests.
        RadioShadow.clear();
        app = new AppHarness();
        ctx = app.context;
        app.backend.addAccount(TOKEN);
        app.setFlutterPref("auth_token", TOKEN);
        app.setFlutterPref("device_id", "dev-1");
        // Starts as the SMS role holder; the first test removes the role to reach the quota path.
        app.holdSmsRole();
        // Granted up front because syncFailuresGiveTheirCodes reads the notification with id 2003
        // after an unauthorized sync.
        Shadows.shadowOf((Application) ctx).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void sendsKeepTheTokenBucketAndTheQuotaOfAppsNotDefault() throws Exception {
        // Two at once, then one every 3 s: the third send waits until a third token has been earned.
        DeviceGateway.getGatewayPrefs(ctx).edit().putLong("send_interval_ms", 3000).putInt("send_burst", 2).commit();
        // With a burst of 2 and an interval of 3000 ms, 101 and 102 go out at once and 103 waits
        // for the next token.
        queue(101, 102, 103);
        sync();
        assertEquals(3, RadioShadow.sends.size());
        // Allows 10 ms of slack against the 3000 ms interval, so timer rounding does not fail the
        // check.
        assertTrue(row(103).lastAttemptAt - row(101).lastAttemptAt >= 2990);

        // -1 is Activity.RESULT_OK, so the three pending sends get a successful sent result before
        // the quota is checked.
        RadioShadow.answerSent(ctx, -1);
        AppHarness.drainBackground();
        // Without the SMS role the app is no longer the default, and remainingSystemQuota starts
        // to apply.
        Shadows.shadowOf(ctx.getSystemService(RoleManager.class)).removeHeldRole(RoleManager.ROLE_SMS);
        long now = System.currentTimeMillis();
        // These 25 rows sit 29 minutes back, just inside a 30-minute boundary; the row below sits
        // 31 minutes back, just outside it.
        for (int i = 0; i < 25; i++) insert(1000 + i, "sent", 1, now - 29 * 60_000L);
        insert(2000, "sent", 1, now - 31 * 60_000L);
        assertEquals(2, (int) AppHarness.offMain(() -> GatewaySender.remainingSystemQuota(ctx)));
        queue(104, 105, 106);
        sync();
        // The quota of 2 limits the claim to 104 and 105, so 106 stays on the server.
        assertTrue(app.backend.log().contains("claim device=dev-1 ids=[104, 105]"));
        // 3 earlier sends plus 2 new ones gives 5.
        assertEquals(5, RadioShadow.sends.size());
        assertEquals(0, (int) AppHarness.offMain(() -> GatewaySender.remainingSystemQuota(ctx)));
        // With respect_system_limit off, the quota turns into Integer.MAX_VALUE, meaning no limit.
        DeviceGateway.getGatewayPrefs(ctx).edit().putBoolean("respect_system_limit", false).commit();
        assertEquals(Integer.MAX_VALUE, (int) AppHarness.offMain(() -> GatewaySender.remainingSystemQuota(ctx)));
    }

    @Test
    public void radioFailuresRetryAfter30s2min5minUpToTheCapAndTransitionsKeepWhatMatters() throws Exception {
        long now = System.currentTimeMillis();
        OutboxMessage retried = failed(row(1, 1), SimInfo.RADIO_OFF, 6);
        assertEquals("received", retried.state);
        assertEquals("radio_off", retried.errorCode);
        assertEquals("Message 1", retried.body);
        assertFalse(retried.reportDropped);
        // Adding 500 ms before dividing rounds the delay to the nearest second, so a few ms of
        // test time still gives 30.
        assertEquals(30, (retried.nextAttemptAt - now + 500) / 1000);
        // Attempt 2 waits 120 s and attempt 5 waits 300 s, so 5 minutes stays the delay after the
        // third step.
        assertEquals(120, (failed(row(2, 1), SimInfo.RADIO_OFF, 6).nextAttemptAt - now + 500) / 1000);
        assertEquals(300, (failed(row(5, 1), SimInfo.NO_SERVICE, 6).nextAttemptAt - now + 500) / 1000);
        // At 3 attempts with a cap of 3 there is no retry left, so the row ends as failed.
        assertEquals("failed", failed(row(3, 1), SimInfo.RADIO_OFF, 3).state);
        assertEquals("generic_failure", failed(row(1, 1), SimInfo.GENERIC_FAILURE, 3).errorCode);
        // A row of two parts with the same radio failure ends as failed even though it has
        // attempts left.
        assertEquals("failed", failed(row(1, 2), SimInfo.RADIO_OFF, 3).state);
        // The ref carries attempt 2 but the row is on attempt 1, so the transform returns the row
        // unchanged.
        assertEquals(row(1, 1), new OutboxRowTransform(new OutboxRef(1, 2), 0, false, SimInfo.RADIO_OFF, 3).invoke(row(1, 1)));

        // A successful result clears the body to "" but keeps the recipient and sets sentAt.
        OutboxMessage sent = (OutboxMessage) new OutboxRowTransform(new OutboxRef(1, 1), 0, true, null, 3).invoke(row(1, 1));
        assertEquals("sent", sent.state);
        assertEquals("", sent.body);
        assertEquals("+15550001", sent.recipient);
        assertNotNull(sent.sentAt);
        assertFalse(sent.reportDropped);
        // A COMPLETE delivery report moves the row to delivered and keeps the sentAt from the
        // send.
        OutboxMessage delivered = (OutboxMessage) new DeliveryUpdate(new OutboxRef(1, 1), 0, SendStatus.COMPLETE).invoke(sent);
        assertEquals("delivered", delivered.state);
        assertEquals(sent.sentAt, delivered.sentAt);

        // The cap comes from the app's settings: maxRetries 0 means no retry, 1 one retry.
        insert(801, "sending", 1, now);
        // Both rows start at attempt 1, so only the maxRetries setting decides between failed and
        // received.
        insert(802, "sending", 1, now);
        app.setFlutterPref("settings", "{\"sending\": {\"maxRetries\": 0}}");
        radioFailure(801);
        app.setFlutterPref("settings", "{\"sending\": {\"maxRetries\": 1}}");
        radioFailure(802);
        assertEquals("failed", row(801).state);
        assertEquals("received", row(802).state);
    }

    @Test
    public void reclaimedMessagesAreStoredOnceFinishedOnesReportedAgainAndUnrenewedOnesDeleted() throws Exception {
        queue(701, 702, 703, 704);
        assertEquals(4, ((OkOutcome) syncOnce(20)).count);
        // Local row ids, not server ids; applyReport takes the local id.
        long sent = row(701).id, sending = row(703).id;
        AppHarness.offMain(() -> {
            // 701 gets a delivery update and then a successful send, while 703 gets only the
            // delivery update and stays sending.
            OutboxManager.applyReport(ctx, sent, new DeliveryUpdate(1, 1, new Ref.ObjectRef<>()));
            OutboxManager.applyReport(ctx, sent, new OutboxRowTransform(new OutboxRef(sent, 1), 0, true, null, 3));
            OutboxManager.applyReport(ctx, sending, new DeliveryUpdate(1, 1, new Ref.ObjectRef<>()));
            return null;
        });
        // The status upload fails with 401, so the server still shows 701 as queued.
        app.backend.failNext("/device/messages/status", 401, null);
        app.runDueWork();
        assertEquals("queued", app.backend.stateOf(701));

        // The leases run out and the server hands 701 and 702 out again.
        app.backend.expireLeases();
        // Both messages handed out again already have local rows, so 2 are claimed but none are
        // stored as new.
        OkOutcome again = (OkOutcome) syncOnce(2);
        assertEquals(0, again.count);
        assertEquals(2, again.claimed);
        AppHarness.offMain(() -> {
            DeviceGateway.renewLeases(ctx);
            return null;
        });
        String renewal = app.backend.log().stream().filter(line -> line.startsWith("renew")).findFirst().get();
        // The renewal request names 703 and 704, but the server renews only 702.
        assertTrue(renewal, renewal.contains("703") && renewal.contains("704") && renewal.endsWith(" renewed=[702]"));
        // 702 is kept, 703 keeps its row in sending state, and 704 is deleted because it was not
        // renewed.
        assertNotNull(row(702));
        assertEquals("sending", row(703).state);
        assertNull(row(704));
        int logged = app.backend.log().size();
        AppHarness.offMain(() -> {
            DeviceGateway.renewLeases(ctx);
            return null;
        });
        // A second renewal right away adds nothing to the backend log, so no renew request is
        // sent.
        assertEquals(logged, app.backend.log().size());
        // The status upload that failed with 401 is retried here and now reaches the server as
        // sent.
        app.runDueWork();
        assertEquals("sent", app.backend.stateOf(701));
    }

    @Test
    public void syncFailuresGiveTheirCodes() throws Exception {
        assertTrue(syncOnce(20) instanceof OkOutcome);
        // The first sync registers the device with dev-1 from the prefs.
        assertTrue(app.backend.log().contains("register uuid=dev-1 name=robolectric robolectric -> 201"));

        app.backend.failNext("/sync", 429, 120);
        ErrorOutcome limited = (ErrorOutcome) syncOnce(20);
        assertEquals("rate_limited", limited.code);
        assertEquals(Long.valueOf(120), limited.retryAfterSeconds);
        // Rate limiting keeps the gateway running (stop is false) but stores the code as
        // last_error.
        assertFalse(limited.stop);
        assertEquals("rate_limited", DeviceGateway.getGatewayPrefs(ctx).getString("last_error", null));

        app.backend.failNext("/sync", 500, null);
        assertEquals("http_500", ((ErrorOutcome) syncOnce(20)).code);

        app.setFlutterPref("auth_token", "unknown");
        ErrorOutcome unauthorized = (ErrorOutcome) syncOnce(20);
        assertEquals("unauthorized", unauthorized.code);
        // An unauthorized sync sets stop and posts the "Signed out" notification.
        assertTrue(unauthorized.stop);
        assertEquals("Signed out", notificationTitle(2003));

        app.setFlutterPref("auth_token", TOKEN);
        app.backend.stop();
        assertEquals("network_error", ((ErrorOutcome) syncOnce(20)).code);
        // The default of true means this check only passes if a failed check-in was actually
        // written.
        assertFalse(DeviceGateway.getGatewayPrefs(ctx).getBoolean("last_check_in_ok", true));

        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // Null capabilities on the active network make the engine see no network.
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        // runSyncExclusive is a suspend function, so it is called through runBlocking and handed
        // the continuation directly.
        CycleResult offline = AppHarness.offMain(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> GatewayEngine.INSTANCE.runSyncExclusive(ctx, OutboxDatabaseHolder.INSTANCE, cont)));
        assertEquals("no_network", offline.error);
    }

    private void sync() throws Exception {
        // Goes through the trigger and the scheduled work, unlike syncOnce, which calls the engine
        // directly with a claim limit.
        GatewayTriggers.requestSync(ctx, "test");
        app.runDueWork();
    }

    private DeviceGateway syncOnce(int limit) throws Exception {
        // The result is cast to OkOutcome or ErrorOutcome by the caller.
        return AppHarness.offMain(() -> GatewayEngine.INSTANCE.syncWithServer(ctx, limit, true));
    }

    private void radioFailure(long serverId) throws Exception {
        OutboxMessage row = row(serverId);
        // The ref is built from the row's current id and attempt count, so the failure matches the
        // row and is applied.
        AppHarness.offMain(() -> new PartResultTask(0, null, ctx, 0, SmsManager.RESULT_ERROR_RADIO_OFF, 0,
                new OutboxRef(row.id, row.attempts)).invoke());
    }

    private static OutboxMessage failed(OutboxMessage row, SimInfo failure, int cap) {
        return (OutboxMessage) new OutboxRowTransform(new OutboxRef(row.id, row.attempts), 0, false, failure, cap).invoke(row);
    }

    private static OutboxMessage row(int attempts, int parts) {
        // Every row built here has local id 1, server id 1, state sending, and the given attempts
        // and parts.
        return new OutboxMessage(1L, 1L, "+15550001", "Message 1", null, null, "sending", attempts, null, null, parts,
                0, 0, 0L, 0L, 1L, 1L, 1L, 0L, null, null, false);
    }

    private void queue(long... ids) {
        // The recipient and body follow the pattern that the asserts above expect, such as
        // "Message 1".
        for (long id : ids) app.backend.queue(TOKEN, id, "+1555000" + id, "Message " + id, null);
    }

    private OutboxMessage row(long serverId) throws Exception {
        // Returns null when no local row has that server id, as asserted for 704.
        return AppHarness.offMain(() -> OutboxDatabase.holder.database(ctx).outboxDao().findByServerId(serverId));
    }

    private void insert(long serverId, String state, int attempts, long lastAttemptAt) throws Exception {
        // Local id 0 lets the database assign one, and the same time is used for all three
        // timestamp fields.
        OutboxMessage row = new OutboxMessage(0L, serverId, "+1555000" + serverId, "Message " + serverId, null, null, state,
                attempts, null, null, 1, 0, 0, 0L, 0L, lastAttemptAt, lastAttemptAt, lastAttemptAt, 0L, null, null, false);
        AppHarness.offMain(() -> {
            OutboxRepository repository = OutboxDatabase.holder.database(ctx).outboxDao();
            return DBUtil.performBlocking(repository.database, false, true, new OutboxRowWriter(repository, row, 1));
        });
    }

    private String notificationTitle(int id) {
        for (StatusBarNotification n : ctx.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Returns the title of the first active notification with that id, or null if there is
            // none.
            if (n.getId() == id) return String.valueOf(n.getNotification().extras.getCharSequence("android.title"));
        }
        return null;
    }
}
