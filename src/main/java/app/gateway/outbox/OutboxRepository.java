package app.gateway.outbox;

import e1.x_2;
import e1.z_2;
import t4.g_2;

public final class OutboxRepository {
    public final x_2 database;

    public OutboxRepository(x_2 database) {
        this.database = database;
    }

    /**
     * Matches on serverId through query kind 1, not on the row id. Returns null when no row
     * matches.
     */
    public final OutboxMessage findById(long serverId) {
        return (OutboxMessage) z_2.B(this.database, true, false, new OutboxQuery(serverId, 1));
    }

    public final void save(OutboxMessage outboxMessage) {
        g_2.e(outboxMessage, "row");
        z_2.B(this.database, false, true, new OutboxRowWriter(this, outboxMessage, 0));
    }
}
