package app.gateway.outbox;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class OutboxRepository {
    public final RoomDatabase database;

    public OutboxRepository(RoomDatabase database) {
        this.database = database;
    }

    /**
     * Matches on serverId through query kind 1, not on the row id. Returns null when no row
     * matches.
     */
    public final OutboxMessage findByServerId(long serverId) {
        return (OutboxMessage) DBUtil.performBlocking(this.database, true, false, new OutboxQuery(serverId, 1));
    }

    public final void save(OutboxMessage outboxMessage) {
        Intrinsics.checkNotNullParameter(outboxMessage, "row");
        DBUtil.performBlocking(this.database, false, true, new OutboxRowWriter(this, outboxMessage, 0));
    }

    /** Matches on the row id through query kind 0. Returns null when no row matches. */
    public final OutboxMessage getById(long id) {
        return (OutboxMessage) DBUtil.performBlocking(this.database, true, false, new OutboxQuery(id, 0));
    }

    /** The number of rows still received or sending (query kind 6). */
    public final int pendingCount() {
        return ((Number) DBUtil.performBlocking(this.database, true, false, new OutboxQuery(0L, 6))).intValue();
    }

    /** The received row due at or before now with the lowest id, as a list of at most one row. */
    @SuppressWarnings("unchecked")
    public final List<OutboxMessage> rowsReady(long now) {
        return (List<OutboxMessage>) DBUtil.performBlocking(this.database, true, false, new OutboxQuery(now, 3));
    }
}
