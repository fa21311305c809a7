/*
 * Static helpers over the Room outbox. applyReport runs a row transform in a transaction and
 * reacts when the row's state changes, and failReport and failRef are failure wrappers over it.
 * leasedIds and queueSize are blocking reads that fall back to an empty list or zero on error.
 * reconcile fails timed-out and expired rows, re-enqueues unreported terminal reports and then
 * prunes old rows. Every state change made by these helpers passes through applyReport, so it gets
 * a report, the newest send time in SharedPreferences and a GatewayStatusHub refresh.
 */
package app.gateway.outbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import app.elrolio.app.gateway.OutboxDatabase;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Mutations and housekeeping for the durable outbox.
 *
 * <p>Whenever a row reaches a terminal state, its status report is enqueued to the server here.</p>
 */
public abstract class OutboxManager {

    /** Cutoff age for failing rows as {@code send_timeout}. */
    public static final long sendTimeoutMillis = TimeUnit.MINUTES.toMillis(30);

    /** Cutoff age for failing rows as {@code expired_on_device}. */
    public static final long deviceExpiryMillis = TimeUnit.MINUTES.toMillis(25);

    /** Cutoff ages handed to the prune query. */
    public static final long retainSentMillis = TimeUnit.DAYS.toMillis(7);

    /**
     * Thirty days; reconcile subtracts it from now to get the second, older prune cutoff, while
     * retainSentMillis (seven days) gives the first.
     */
    public static final long retainAllMillis = TimeUnit.DAYS.toMillis(30);

    /**
     * Applies {@code transform} to the row inside a transaction.
     *
     * <p>If the row's state changed, the transition is logged, a report is enqueued for terminal
     * states, the last send time is recorded for sent or delivered rows and the status hub is
     * refreshed.</p>
     */
    public static void applyReport(
        Context context,
        long id,
        Function1 transform
    ) {
        OutboxDatabase database = OutboxDatabase.holder.database(context);

        // RowTransformTask fills these holders with the row before and after the transform, so the
        // results can be read once the transaction has finished.
        Ref.ObjectRef before = new Ref.ObjectRef();
        Ref.ObjectRef after = new Ref.ObjectRef();

        database.runInTransaction(
            new RowTransformTask(database, id, transform, before, after)
        );

        OutboxMessage previous = (OutboxMessage) before.element;
        OutboxMessage current = (OutboxMessage) after.element;

        // If either snapshot is missing, nothing follows: no report, no timestamp and no hub
        // refresh.
        if (previous == null || current == null) {
            return;
        }

        String oldState = previous.state;
        String newState = current.state;

        // An unchanged state, such as sent -> sent, skips every side effect even if other columns
        // were changed.
        if (Intrinsics.areEqual(newState, oldState)) {
            return;
        }

        long serverId = current.serverId;
        String errorCode = current.errorCode;

        Intrinsics.checkNotNullParameter(
            "Message " + serverId + ": " + oldState + " -> " + newState + (errorCode != null ? " (" + errorCode + ")" : ""),
            "msg"
        );

        // Only terminal states produce a status report; intermediate transitions just refresh the
        // hub below.
        if (SmsStates.isTerminal(newState)) {
            DeviceGateway.enqueueStatusReport(serverId, context, newState);
        }

        // Both sent and delivered count as a send. The row's sentAt is preferred, and the current
        // time is used when it is null.
        if (newState.equals("sent") || newState.equals("delivered")) {
            Long sentAt = current.sentAt;

            long timestamp = sentAt != null ? sentAt : System.currentTimeMillis();

            SharedPreferences prefs =
                context.getApplicationContext()
                    .getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);

            Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");

            // last_sent_at only moves forward: with 2000 stored, a timestamp of 1000 leaves it
            // untouched. A missing key reads as 0, so the first send is always stored.
            if (timestamp > prefs.getLong("last_sent_at", 0L)) {
                prefs.edit()
                    .putLong("last_sent_at", timestamp)
                    .apply();
            }
        }

        // The hub is refreshed on every state change, terminal or not.
        GatewayStatusHub.start(context);
    }

    public static void failReport(
        Context context,
        long id,
        String code,
        String reason
    ) {
        Intrinsics.checkNotNullParameter(context, "context");

        // The failure is applied as a transform through applyReport, so it gets the same report
        // and hub side effects as any other change.
        applyReport(context, id, new CallbackAdapter(code, 1, reason));
    }

    /**
     * Blocking read-only query (OutboxQuery kind 8). Any Exception is logged and turned into an
     * empty list, so callers see an error the same way as having no leases.
     */
    public static List leasedIds(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            OutboxRepository repository = OutboxDatabase.holder.database(context).outboxDao();

            return (List) DBUtil.performBlocking(
                repository.database,
                true,
                false,
                new OutboxQuery(0L, 8)
            );
        } catch (Exception t) {
            Log.e("Outbox", "Leased ids unavailable");

            return EmptyList.INSTANCE;
        }
    }

    public static void failRef(
        Context context,
        OutboxRef ref,
        String code,
        String reason
    ) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(ref, "ref");

        // The row is addressed by ref.outboxId, while the transform receives the whole ref.
        applyReport(context, ref.outboxId, new FailureTransform(ref, code, reason));
    }

    /**
     * Blocking count query (OutboxQuery kind 6). Any Exception is logged and reported as 0.
     */
    public static int queueSize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            OutboxRepository repository = OutboxDatabase.holder.database(context).outboxDao();

            return ((Number) DBUtil.performBlocking(
                repository.database,
                true,
                false,
                new OutboxQuery(0L, 6)
            )).intValue();
        } catch (Exception t) {
            Log.e("Outbox", "Queue size unavailable");

            return 0;
        }
    }

    /**
     * Fails rows past the send timeout or the device expiry, re-enqueues terminal reports that are
     * not yet reported, and prunes old rows.
     */
    public static void reconcile(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // A single now serves every cutoff, so all sweeps and the prune see one consistent point
        // in time.
        long now = System.currentTimeMillis();

        OutboxRepository repository = OutboxDatabase.holder.database(context).outboxDao();

        // With now at 10:00, rows older than 09:30 by the query's timestamp are treated as stuck.
        long stuckBefore = now - sendTimeoutMillis;

        Iterator stuck = ((List) DBUtil.performBlocking(
            repository.database,
            true,
            false,
            new OutboxQuery(stuckBefore, 4)
        )).iterator();

        // Each row is failed through its own applyReport transaction, so every one gets its own
        // terminal report.
        while (stuck.hasNext()) {
            failReport(
                context,
                ((OutboxMessage) stuck.next()).id,
                "send_timeout",
                "No result from the radio"
            );
        }

        // The expiry window is 25 minutes, shorter than the 30-minute send timeout, so the two
        // sweeps use different cutoffs over different queries.
        long expiredBefore = now - deviceExpiryMillis;

        RoomDatabase database = repository.database;

        Iterator expired = ((List) DBUtil.performBlocking(
            database,
            true,
            false,
            new OutboxQuery(expiredBefore, 5)
        )).iterator();

        while (expired.hasNext()) {
            failReport(
                context,
                ((OutboxMessage) expired.next()).id,
                "expired_on_device",
                "The phone could not send the message in time"
            );
        }

        int recovered = 0;

        Iterator iterator = ((List) DBUtil.performBlocking(database, true, false, new OutboxQuery(0L, 9))).iterator();

        while (iterator.hasNext()) {
            OutboxMessage message = (OutboxMessage) iterator.next();

            Intrinsics.checkNotNullParameter(message, "row");

            // A report is re-enqueued only when it was not dropped, the state is terminal and
            // reportedState has not yet reached that state. A row already reported at its current
            // state is therefore skipped.
            if (
                !message.reportDropped
                    && SmsStates.isTerminal(message.state)
                    && !SmsStates.isAtLeast(message.state, message.reportedState)
            ) {
                DeviceGateway.enqueueStatusReport(
                    message.serverId,
                    context,
                    message.state
                );

                recovered++;
            }
        }

        // The prune runs writable and inside a transaction, with the seven-day and thirty-day
        // cutoffs computed from the same now.
        int pruned = ((Number) DBUtil.performBlocking(
            database,
            false,
            true,
            new OutboxPurgeQuery(now - retainSentMillis, now - retainAllMillis)
        )).intValue();

        // The summary text is only built when something was recovered or pruned.
        if (recovered > 0 || pruned > 0) {
            Intrinsics.checkNotNullParameter(
                "Reconcile: " + recovered + " reports re-enqueued, " + pruned + " rows pruned",
                "msg"
            );
        }
    }
}
