/*
 * Deletes finished outbox rows, those in state 'sent', 'delivered' or 'failed', that were last
 * updated before cutoff, and returns how many rows went. It runs on a SQLiteConnection as a
 * Function1. A finished row past cutoff survives only while its report is not dropped and its
 * reportedState differs from its state, and only until it is also older than hardCutoff.
 */
package app.gateway.outbox;

import androidx.room.util.SQLiteConnectionUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class OutboxPurgeQuery implements Function1 {

    public final long cutoff;

    public final long hardCutoff;

    public OutboxPurgeQuery(long cutoff, long hardCutoff) {
        this.cutoff = cutoff;
        this.hardCutoff = hardCutoff;
    }

    @Override
    public final Object invoke(Object _connection) {
        try {
            SQLiteConnection _connection2 = (SQLiteConnection) _connection;
            Intrinsics.checkNotNullParameter(_connection2, "_connection");
            // With cutoff 1000 and hardCutoff 500, an unreported row updated at 700 is kept and
            // one updated at 400 is deleted. A null reportedState never equals state, so it cannot
            // satisfy that test.
            SQLiteStatement _stmt = _connection2.prepare("DELETE FROM outbox WHERE state IN ('sent', 'delivered', 'failed') AND updatedAt < ? AND (reportDropped = 1 OR reportedState = state OR updatedAt < ?)");
            try {
                _stmt.bindLong(1, this.cutoff);
                _stmt.bindLong(2, this.hardCutoff);
                _stmt.step();
                // Reads the change count from the connection right after the single step(), so the
                // value is the number of rows this DELETE removed.
                return SQLiteConnectionUtil.getTotalChangedRows(_connection2);
            } finally {
                _stmt.close();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions from the statement calls pass through invoke() undeclared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
