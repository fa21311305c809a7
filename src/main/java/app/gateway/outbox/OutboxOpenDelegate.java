package app.gateway.outbox;

import app.elrolio.app.gateway.OutboxDatabase_Impl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Table setup and schema check for the `outbox` table. The DDL in a(), the expected schema in g()
 * and the fields of OutboxMessage must change together.
 */
public final class OutboxOpenDelegate extends e1.c0_2 {
    public final OutboxDatabase_Impl database;

    public OutboxOpenDelegate(OutboxDatabase_Impl outboxDatabase_Impl) {
        // The first hash string must stay identical to the identity_hash written into
        // room_master_table in a().
        super(1, "978d80bd8617e5f0ce54384a62d6aafa", "e35c18e74468958044abe265d5aaa831");
        this.database = outboxDatabase_Impl;
    }

    @Override
    public final void a(l1.a_2 connection) {
        t4.g_2.e(connection, "connection");
        // Nullable columns here must stay nullable in g(), and NOT NULL ones must stay non-null
        // there, or g() reports a mismatch.
        k5.b_2.o(connection, "CREATE TABLE IF NOT EXISTS `outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER NOT NULL, `recipient` TEXT NOT NULL, `body` TEXT NOT NULL, `source` TEXT, `subscriptionId` INTEGER, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `errorCode` TEXT, `lastError` TEXT, `partsTotal` INTEGER NOT NULL, `partsSent` INTEGER NOT NULL, `partsDelivered` INTEGER NOT NULL, `sentMask` INTEGER NOT NULL, `deliveredMask` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `lastAttemptAt` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `sentAt` INTEGER, `reportedState` TEXT, `reportDropped` INTEGER NOT NULL)");
        // The unique index allows at most one row per serverId, so inserting a second row with the
        // same serverId hits a constraint failure.
        k5.b_2.o(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_outbox_serverId` ON `outbox` (`serverId`)");
        k5.b_2.o(connection, "CREATE INDEX IF NOT EXISTS `index_outbox_state` ON `outbox` (`state`)");
        k5.b_2.o(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps a single identity row no matter how often
        // this runs.
        k5.b_2.o(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '978d80bd8617e5f0ce54384a62d6aafa')");
    }

    @Override
    public final void b(l1.a_2 connection) {
        t4.g_2.e(connection, "connection");
        // Only `outbox` is dropped here; room_master_table is left in place.
        k5.b_2.o(connection, "DROP TABLE IF EXISTS `outbox`");
    }

    @Override
    public final void c(l1.a_2 connection) {
        t4.g_2.e(connection, "connection");
    }

    @Override
    public final void d(l1.a_2 connection) {
        t4.g_2.e(connection, "connection");
        this.database.r(connection);
    }

    @Override
    public final void e(l1.a_2 connection) {
        t4.g_2.e(connection, "connection");
    }

    @Override
    public final void f(l1.a_2 connection) {
        t4.g_2.e(connection, "connection");
        e1.z_2.q(connection);
    }

    @Override
    public final e1.b0_2 g(l1.a_2 connection) {
        t4.g_2.e(connection, "connection");
        // Expected shape of `outbox`, compared field by field against what the connection reports.
        LinkedHashMap columns = new LinkedHashMap();
        // id is the only column with a leading 1, matching its PRIMARY KEY. The last argument is
        // false exactly for the columns left nullable in the CREATE TABLE.
        columns.put("id", new j1.e_2(1, 1, "id", "INTEGER", (String) null, true));
        columns.put("serverId", new j1.e_2(0, 1, "serverId", "INTEGER", (String) null, true));
        columns.put("recipient", new j1.e_2(0, 1, "recipient", "TEXT", (String) null, true));
        columns.put("body", new j1.e_2(0, 1, "body", "TEXT", (String) null, true));
        columns.put("source", new j1.e_2(0, 1, "source", "TEXT", (String) null, false));
        columns.put("subscriptionId", new j1.e_2(0, 1, "subscriptionId", "INTEGER", (String) null, false));
        columns.put("state", new j1.e_2(0, 1, "state", "TEXT", (String) null, true));
        columns.put("attempts", new j1.e_2(0, 1, "attempts", "INTEGER", (String) null, true));
        columns.put("errorCode", new j1.e_2(0, 1, "errorCode", "TEXT", (String) null, false));
        columns.put("lastError", new j1.e_2(0, 1, "lastError", "TEXT", (String) null, false));
        columns.put("partsTotal", new j1.e_2(0, 1, "partsTotal", "INTEGER", (String) null, true));
        columns.put("partsSent", new j1.e_2(0, 1, "partsSent", "INTEGER", (String) null, true));
        columns.put("partsDelivered", new j1.e_2(0, 1, "partsDelivered", "INTEGER", (String) null, true));
        columns.put("sentMask", new j1.e_2(0, 1, "sentMask", "INTEGER", (String) null, true));
        columns.put("deliveredMask", new j1.e_2(0, 1, "deliveredMask", "INTEGER", (String) null, true));
        columns.put("createdAt", new j1.e_2(0, 1, "createdAt", "INTEGER", (String) null, true));
        columns.put("updatedAt", new j1.e_2(0, 1, "updatedAt", "INTEGER", (String) null, true));
        columns.put("lastAttemptAt", new j1.e_2(0, 1, "lastAttemptAt", "INTEGER", (String) null, true));
        columns.put("nextAttemptAt", new j1.e_2(0, 1, "nextAttemptAt", "INTEGER", (String) null, true));
        columns.put("sentAt", new j1.e_2(0, 1, "sentAt", "INTEGER", (String) null, false));
        columns.put("reportedState", new j1.e_2(0, 1, "reportedState", "TEXT", (String) null, false));
        columns.put("reportDropped", new j1.e_2(0, 1, "reportDropped", "INTEGER", (String) null, true));
        LinkedHashSet foreignKeys = new LinkedHashSet();
        LinkedHashSet indices = new LinkedHashSet();
        // Index names and the unique flag must match the CREATE INDEX statements in a().
        indices.add(new j1.g_2("index_outbox_serverId", true, k5.b_2.x("serverId"), k5.b_2.x("ASC")));
        indices.add(new j1.g_2("index_outbox_state", false, k5.b_2.x("state"), k5.b_2.x("ASC")));
        j1.h_2 expected = new j1.h_2("outbox", columns, foreignKeys, indices);
        j1.h_2 found = e1.z_2.F(connection, "outbox");
        // A mismatch carries both the expected and found descriptions in its message. A match
        // carries a null message with true.
        return !expected.equals(found) ? new e1.b0_2("outbox(app.elrolio.app.gateway.OutboxMessage).\n Expected:\n" + expected + "\n Found:\n" + found, false) : new e1.b0_2((String) null, true);
    }
}
