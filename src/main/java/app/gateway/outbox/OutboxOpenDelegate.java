/*
 * Gives Room the outbox schema for database version 1. On first creation it builds the table and
 * its two indexes and writes the identity hash row. On each open it hands the connection to the
 * database's change tracking. During validation it reads the table on disk and compares it with
 * the expected layout. Migrations first clear full-text-search sync triggers, and no work follows
 * them.
 */
package app.gateway.outbox;

import app.elrolio.app.gateway.OutboxDatabase_Impl;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Table setup and schema check for the `outbox` table. The DDL in createAllTables(), the expected
 * schema in onValidateSchema()
 * and the fields of OutboxMessage must change together.
 */
public final class OutboxOpenDelegate extends RoomOpenDelegate {
    /**
     * The database this delegate serves; only onOpen uses it.
     */
    public final OutboxDatabase_Impl database;

    public OutboxOpenDelegate(OutboxDatabase_Impl outboxDatabase_Impl) {
        // The first hash string must stay identical to the identity_hash written into
        // room_master_table in createAllTables().
        super(1, "978d80bd8617e5f0ce54384a62d6aafa", "e3cd6b8be9b5f76a27e6eac4e1b8e409");
        this.database = outboxDatabase_Impl;
    }

    @Override
    public final void createAllTables(SQLiteConnection connection) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        // Nullable columns here must stay nullable in onValidateSchema(), and NOT NULL ones must
        // stay non-null there, or onValidateSchema() reports a mismatch.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER NOT NULL, `recipient` TEXT NOT NULL, `body` TEXT NOT NULL, `source` TEXT, `subscriptionId` INTEGER, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `errorCode` TEXT, `lastError` TEXT, `partsTotal` INTEGER NOT NULL, `partsSent` INTEGER NOT NULL, `partsDelivered` INTEGER NOT NULL, `sentMask` INTEGER NOT NULL, `deliveredMask` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `lastAttemptAt` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `sentAt` INTEGER, `reportedState` TEXT, `reportDropped` INTEGER NOT NULL)");
        // The serverId index is unique, so a second row with the same server id breaks it; the
        // insert's conflict rule decides what happens then. The state index serves lookups by
        // state.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_outbox_serverId` ON `outbox` (`serverId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_outbox_state` ON `outbox` (`state`)");
        // Room keeps its identity hash in row 42 of room_master_table. INSERT OR REPLACE lets this
        // step run again and overwrite the row instead of failing.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '978d80bd8617e5f0ce54384a62d6aafa')");
    }

    @Override
    public final void dropAllTables(SQLiteConnection connection) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        // Only the outbox table is dropped; room_master_table and its hash row stay.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `outbox`");
    }

    @Override
    public final void onCreate(SQLiteConnection connection) {
        // Nothing extra runs after the tables are first created.
        Intrinsics.checkNotNullParameter(connection, "connection");
    }

    @Override
    public final void onOpen(SQLiteConnection connection) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        // Hands each newly opened connection to database.initTracker, which sets up change
        // tracking for the table.
        this.database.initTracker(connection);
    }

    @Override
    public final void onPostMigrate(SQLiteConnection connection) {
        // No work is needed after a migration.
        Intrinsics.checkNotNullParameter(connection, "connection");
    }

    @Override
    public final void onPreMigrate(SQLiteConnection connection) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        // Clears full-text-search sync triggers before migrations run; this schema defines no FTS
        // tables of its own.
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    public final RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        LinkedHashMap columns = new LinkedHashMap();
        // id is the only column with primary key position 1, matching its PRIMARY KEY. The notNull
        // argument is false exactly for the columns left nullable in the CREATE TABLE.
        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("recipient", new TableInfo.Column("recipient", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("subscriptionId", new TableInfo.Column("subscriptionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("errorCode", new TableInfo.Column("errorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("partsTotal", new TableInfo.Column("partsTotal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("partsSent", new TableInfo.Column("partsSent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("partsDelivered", new TableInfo.Column("partsDelivered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("sentMask", new TableInfo.Column("sentMask", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("deliveredMask", new TableInfo.Column("deliveredMask", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("lastAttemptAt", new TableInfo.Column("lastAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("nextAttemptAt", new TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("sentAt", new TableInfo.Column("sentAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("reportedState", new TableInfo.Column("reportedState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columns.put("reportDropped", new TableInfo.Column("reportDropped", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected set of foreign keys is empty, so any foreign key on the disk table fails
        // validation.
        LinkedHashSet foreignKeys = new LinkedHashSet();
        LinkedHashSet indices = new LinkedHashSet();
        // Index names and the unique flag must match the CREATE INDEX statements in createAllTables().
        indices.add(new TableInfo.Index("index_outbox_serverId", true, CollectionsKt.listOf("serverId"), CollectionsKt.listOf("ASC")));
        indices.add(new TableInfo.Index("index_outbox_state", false, CollectionsKt.listOf("state"), CollectionsKt.listOf("ASC")));
        // TableInfo.read gets the live table's columns, keys and indexes, and equality with
        // expected decides the result. Example: a disk table without index_outbox_state lists one
        // index against the two expected, so the check fails. The message then prints both layouts
        // side by side.
        TableInfo expected = new TableInfo("outbox", columns, foreignKeys, indices);
        TableInfo found = TableInfo.read(connection, "outbox");
        return !expected.equals(found) ? new RoomOpenDelegate.ValidationResult(false, "outbox(app.elrolio.app.gateway.OutboxMessage).\n Expected:\n" + expected + "\n Found:\n" + found) : new RoomOpenDelegate.ValidationResult(true, null);
    }
}
