/*
 * Room-style connection callback: invoke receives an SQLiteConnection, prepares one statement,
 * binds the row through OutboxDatabaseHolder, steps it and closes it. For inserts it then reads
 * last_insert_rowid to return the new id. Each prepared statement is closed on both success and
 * failure before control leaves its block.
 */
package app.gateway.outbox;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import androidx.room.util.SQLiteConnectionUtil;

import kotlin.jdk7.AutoCloseableKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Writes a single outbox row: kind 0 updates it, any other kind inserts it and returns the new
 * row id, or -1 when nothing was inserted.
 */
public final class OutboxRowWriter implements Function1 {

    public final int kind;

    public final OutboxMessage row;

    public OutboxRowWriter(OutboxRepository repository, OutboxMessage row, int kind) {
        this.kind = kind;
        this.row = row;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0: {
                SQLiteConnection connection = (SQLiteConnection) value;

                Intrinsics.checkNotNullParameter(connection, "_connection");

                OutboxMessage row = this.row;

                // A null row turns the update into a no-op that still returns Unit.
                if (row != null) {
                    // UPDATE OR ABORT makes a constraint violation surface as an exception from
                    // step(). The statement has 23 placeholders: 22 SET columns followed by the id
                    // in the WHERE clause.
                    SQLiteStatement statement = connection.prepare(
                        "UPDATE OR ABORT `outbox` SET `id` = ?,`serverId` = ?,`recipient` = ?,`body` = ?,`source` = ?,`subscriptionId` = ?,`state` = ?,`attempts` = ?,`errorCode` = ?,`lastError` = ?,`partsTotal` = ?,`partsSent` = ?,`partsDelivered` = ?,`sentMask` = ?,`deliveredMask` = ?,`createdAt` = ?,`updatedAt` = ?,`lastAttemptAt` = ?,`nextAttemptAt` = ?,`sentAt` = ?,`reportedState` = ?,`reportDropped` = ? WHERE `id` = ?"
                    );

                    try {
                        OutboxDatabaseHolder.bindUpdate(statement, row);

                        // On failure closeFinally gets the throwable before it is rethrown. On success it
                        // gets null.
                        statement.step();
                    } catch (Throwable e) {
                        // The rethrow inside try/finally closes the statement with the failure
                        // attached, then lets the original throwable propagate unchanged.
                        try {
                            throw e;
                        } finally {
                            AutoCloseableKt.closeFinally(statement, e);
                        }
                    }

                    // This is the success path, reached only when step() did not throw.
                    AutoCloseableKt.closeFinally(statement, null);

                    // The changed-row count is read but not used, so the update returns Unit
                    // whether or not any row matched the id.
                    SQLiteConnectionUtil.getTotalChangedRows(connection);
                }

                return Unit.INSTANCE;
            }
            default: {
                OutboxMessage row = this.row;

                SQLiteConnection connection = (SQLiteConnection) value;

                Intrinsics.checkNotNullParameter(connection, "_connection");

                // INSERT OR IGNORE skips a conflicting row instead of throwing. nullif(?, 0) turns
                // a bound id of 0 into NULL, so SQLite assigns a fresh rowid.
                SQLiteStatement statement = connection.prepare(
                    "INSERT OR IGNORE INTO `outbox` (`id`,`serverId`,`recipient`,`body`,`source`,`subscriptionId`,`state`,`attempts`,`errorCode`,`lastError`,`partsTotal`,`partsSent`,`partsDelivered`,`sentMask`,`deliveredMask`,`createdAt`,`updatedAt`,`lastAttemptAt`,`nextAttemptAt`,`sentAt`,`reportedState`,`reportDropped`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                );

                long id;

                try {
                    OutboxDatabaseHolder.bindInsert(statement, row);

                    statement.step();
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        AutoCloseableKt.closeFinally(statement, e);
                    }
                }

                AutoCloseableKt.closeFinally(statement, null);

                // A zero result from getTotalChangedRows is returned as -1, and last_insert_rowid is not read.
                if (SQLiteConnectionUtil.getTotalChangedRows(connection) == 0) {
                    id = -1L;
                } else {
                    // last_insert_rowid returns the id SQLite assigned, such as the new rowid when
                    // id 0 was bound and became NULL.
                    SQLiteStatement lastStatement = connection.prepare("SELECT last_insert_rowid()");

                    try {
                        lastStatement.step();

                        id = lastStatement.getLong(0);
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            AutoCloseableKt.closeFinally(lastStatement, e);
                        }
                    }

                    AutoCloseableKt.closeFinally(lastStatement, null);
                }

                // The id comes back boxed as a Long through the Function1 result.
                return id;
            }
        }
    }
}
