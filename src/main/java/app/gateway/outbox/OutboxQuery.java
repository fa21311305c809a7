/*
 * Reads from the outbox table as a Function1 that takes an androidx SQLiteConnection, prepares one
 * statement, binds argument, maps each row into an OutboxMessage by column name and closes the
 * statement in a finally block. OutboxRepository runs kinds 0, 1, 3 and 6 through
 * DBUtil.performBlocking and casts the returned Object to the type that kind produces. The queries
 * split rows by state: 'received' and 'sending' are unfinished, and 'sent', 'delivered' and
 * 'failed' are finished. Anything a statement call throws leaves invoke unchanged through rethrow.
 */
package app.gateway.outbox;

import java.util.ArrayList;
import java.util.List;

import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one of nine fixed reads on the outbox table, chosen by queryKind, with argument bound to the
 * first placeholder of each (kinds 6, 8 and 9 have none).
 */
public final class OutboxQuery implements Function1 {

    /**
     * 0 selects by id, 1 by serverId, 2 counts recent attempts, 3 lists due 'received' rows, 4
     * lists old 'sending' rows, 6 counts unfinished rows, 8 lists their serverIds and 9 lists
     * finished rows whose report was not dropped. Any other value runs the 'received' createdAt
     * query.
     */
    public final int queryKind;

    /**
     * Bound to the first placeholder. It is a row id for kind 0, a serverId for kind 1, a lower
     * bound on lastAttemptAt for kind 2, the due time for kind 3, an upper bound on lastAttemptAt
     * for kind 4, and an upper bound on createdAt for the default query. Kinds 6, 8 and 9 ignore
     * it, which is why pendingCount passes 0.
     */
    public final long argument;

    /**
     * The argument comes first and the kind second, the reverse of the field order, so new
     * OutboxQuery(42L, 1) looks up serverId 42 rather than running kind 42. Both fields are final,
     * so one instance always runs the same statement with the same binding and can be invoked
     * again.
     */
    public OutboxQuery(long argument, int queryKind) {
        this.queryKind = queryKind;
        this.argument = argument;
    }

    /**
     * Returns an OutboxMessage or null for kinds 0 and 1, an Integer for kinds 2 and 6, and a List
     * of Long for kind 8. For all other kinds it returns a List of OutboxMessage, which may be
     * empty.
     */
    @Override
    public final Object invoke(Object connectionObject) {
        // Every statement call sits inside this try, so whatever it throws, checked or not, leaves
        // invoke through rethrow as the same object rather than wrapped.
        try {
            // Each case casts, checks, prepares, binds and reads on its own and returns from
            // inside its own try, so no case falls through into the next.
            switch (this.queryKind) {
                case 0:
                    // The cast throws ClassCastException for anything other than a
                    // SQLiteConnection. The Kotlin null check on the next line throws before
                    // prepare() when the connection is null.
                    SQLiteConnection _connection = (SQLiteConnection) connectionObject;
                    Intrinsics.checkNotNullParameter(_connection, "_connection");
                    // SELECT * is paired with columns located by name below, so the mapping does
                    // not depend on the order of columns in the table.
                    SQLiteStatement _stmt = _connection.prepare("SELECT * FROM outbox WHERE id = ?");
                    try {
                        // Starts true and is cleared only for a stored 0. Any nonzero value, such
                        // as 1 or 2, therefore maps to true, the same result as the != 0 test in
                        // the list-building cases.
                        boolean reportDropped = true;
                        _stmt.bindLong(1, this.argument);
                        // All 22 lookups run before step(). A table missing any of these columns
                        // throws here even when no row matches the id.
                        int colId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                        int colServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
                        int colRecipient = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recipient");
                        int colBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
                        int colSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
                        int colSubscriptionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscriptionId");
                        int colState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
                        int colAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
                        int colErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
                        int colLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
                        int colPartsTotal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "partsTotal");
                        int colPartsSent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "partsSent");
                        int colPartsDelivered = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "partsDelivered");
                        int colSentMask = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentMask");
                        int colDeliveredMask = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveredMask");
                        int colCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
                        int colUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
                        int colLastAttemptAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastAttemptAt");
                        int colNextAttemptAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextAttemptAt");
                        int colSentAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentAt");
                        int colReportedState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reportedState");
                        int colReportDropped = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reportDropped");
                        // A single step(), so only the first matching row is mapped and any others
                        // are left unread.
                        if (_stmt.step()) {
                            long id = _stmt.getLong(colId);
                            long serverId = _stmt.getLong(colServerId);
                            String recipient = _stmt.getText(colRecipient);
                            String body = _stmt.getText(colBody);
                            // Only source, subscriptionId, errorCode, lastError, sentAt and
                            // reportedState are tested with isNull and can become null. The other
                            // columns are read straight into primitives or non-null strings.
                            String source = _stmt.isNull(colSource) ? null : _stmt.getText(colSource);
                            // The stored integer is narrowed to int, which keeps its low 32 bits,
                            // so 4294967297 would come back as 1. attempts and the three parts
                            // counts are narrowed the same way.
                            Integer subscriptionId = _stmt.isNull(colSubscriptionId) ? null : Integer.valueOf((int) _stmt.getLong(colSubscriptionId));
                            String state = _stmt.getText(colState);
                            int attempts = (int) _stmt.getLong(colAttempts);
                            String errorCode = _stmt.isNull(colErrorCode) ? null : _stmt.getText(colErrorCode);
                            String lastError = _stmt.isNull(colLastError) ? null : _stmt.getText(colLastError);
                            int partsTotal = (int) _stmt.getLong(colPartsTotal);
                            int partsSent = (int) _stmt.getLong(colPartsSent);
                            int partsDelivered = (int) _stmt.getLong(colPartsDelivered);
                            // The two masks and the four non-null timestamps below keep the full
                            // 64-bit value with no narrowing.
                            long sentMask = _stmt.getLong(colSentMask);
                            long deliveredMask = _stmt.getLong(colDeliveredMask);
                            long createdAt = _stmt.getLong(colCreatedAt);
                            long updatedAt = _stmt.getLong(colUpdatedAt);
                            long lastAttemptAt = _stmt.getLong(colLastAttemptAt);
                            long nextAttemptAt = _stmt.getLong(colNextAttemptAt);
                            // Boxed so that a NULL sentAt stays null instead of turning into a
                            // number.
                            Long sentAt = _stmt.isNull(colSentAt) ? null : Long.valueOf(_stmt.getLong(colSentAt));
                            String reportedState = _stmt.isNull(colReportedState) ? null : _stmt.getText(colReportedState);
                            if (((int) _stmt.getLong(colReportDropped)) == 0) {
                                reportDropped = false;
                            }
                            // The constructor takes the 22 values in the same order as the column
                            // lookups above. Adding a column means changing the lookup, the read
                            // and this call together, and the same in each of the six cases that
                            // map whole rows.
                            return new OutboxMessage(id, serverId, recipient, body, source, subscriptionId, state, attempts, errorCode, lastError, partsTotal, partsSent, partsDelivered, sentMask, deliveredMask, createdAt, updatedAt, lastAttemptAt, nextAttemptAt, sentAt, reportedState, reportDropped);
                        }
                        // No row with that id gives null rather than an exception, and getById
                        // hands it to its caller unchanged.
                        return null;
                    } finally {
                        // The finally closes the statement on every exit: after returning a row,
                        // after returning null, and when a lookup or read throws.
                        _stmt.close();
                    }
                case 1:
                    SQLiteConnection _connection2 = (SQLiteConnection) connectionObject;
                    Intrinsics.checkNotNullParameter(_connection2, "_connection");
                    // Same mapping as kind 0 but keyed by serverId. The query has no ORDER BY, so
                    // if several rows share a serverId, SQLite decides which comes first and only
                    // that one is returned.
                    SQLiteStatement _stmt2 = _connection2.prepare("SELECT * FROM outbox WHERE serverId = ?");
                    try {
                        boolean reportDropped2 = true;
                        _stmt2.bindLong(1, this.argument);
                        int colId2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "id");
                        int colServerId2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "serverId");
                        int colRecipient2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "recipient");
                        int colBody2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "body");
                        int colSource2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "source");
                        int colSubscriptionId2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "subscriptionId");
                        int colState2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "state");
                        int colAttempts2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "attempts");
                        int colErrorCode2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "errorCode");
                        int colLastError2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "lastError");
                        int colPartsTotal2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "partsTotal");
                        int colPartsSent2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "partsSent");
                        int colPartsDelivered2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "partsDelivered");
                        int colSentMask2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "sentMask");
                        int colDeliveredMask2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "deliveredMask");
                        int colCreatedAt2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "createdAt");
                        int colUpdatedAt2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "updatedAt");
                        int colLastAttemptAt2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "lastAttemptAt");
                        int colNextAttemptAt2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "nextAttemptAt");
                        int colSentAt2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "sentAt");
                        int colReportedState2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "reportedState");
                        int colReportDropped2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt2, "reportDropped");
                        // Again a single step(): later rows with the same serverId are never read.
                        if (_stmt2.step()) {
                            long id2 = _stmt2.getLong(colId2);
                            long serverId2 = _stmt2.getLong(colServerId2);
                            String recipient2 = _stmt2.getText(colRecipient2);
                            String body2 = _stmt2.getText(colBody2);
                            String source2 = _stmt2.isNull(colSource2) ? null : _stmt2.getText(colSource2);
                            Integer subscriptionId4 = _stmt2.isNull(colSubscriptionId2) ? null : Integer.valueOf((int) _stmt2.getLong(colSubscriptionId2));
                            String state2 = _stmt2.getText(colState2);
                            int attempts2 = (int) _stmt2.getLong(colAttempts2);
                            String errorCode2 = _stmt2.isNull(colErrorCode2) ? null : _stmt2.getText(colErrorCode2);
                            String lastError2 = _stmt2.isNull(colLastError2) ? null : _stmt2.getText(colLastError2);
                            int partsTotal2 = (int) _stmt2.getLong(colPartsTotal2);
                            int partsSent2 = (int) _stmt2.getLong(colPartsSent2);
                            int partsDelivered2 = (int) _stmt2.getLong(colPartsDelivered2);
                            long sentMask2 = _stmt2.getLong(colSentMask2);
                            long deliveredMask2 = _stmt2.getLong(colDeliveredMask2);
                            long createdAt2 = _stmt2.getLong(colCreatedAt2);
                            long updatedAt2 = _stmt2.getLong(colUpdatedAt2);
                            long lastAttemptAt2 = _stmt2.getLong(colLastAttemptAt2);
                            long nextAttemptAt2 = _stmt2.getLong(colNextAttemptAt2);
                            Long sentAt4 = _stmt2.isNull(colSentAt2) ? null : Long.valueOf(_stmt2.getLong(colSentAt2));
                            String reportedState2 = _stmt2.isNull(colReportedState2) ? null : _stmt2.getText(colReportedState2);
                            if (((int) _stmt2.getLong(colReportDropped2)) == 0) {
                                reportDropped2 = false;
                            }
                            return new OutboxMessage(id2, serverId2, recipient2, body2, source2, subscriptionId4, state2, attempts2, errorCode2, lastError2, partsTotal2, partsSent2, partsDelivered2, sentMask2, deliveredMask2, createdAt2, updatedAt2, lastAttemptAt2, nextAttemptAt2, sentAt4, reportedState2, reportDropped2);
                        }
                        // Null when no row has that serverId, which findByServerId passes on
                        // unchanged.
                        return null;
                    } finally {
                        _stmt2.close();
                    }
                case 2:
                    SQLiteConnection _connection3 = (SQLiteConnection) connectionObject;
                    Intrinsics.checkNotNullParameter(_connection3, "_connection");
                    // lastAttemptAt >= ? is inclusive. With argument 1000 and rows last tried at
                    // 999, 1000 and 1500, the count is 2.
                    SQLiteStatement attemptsSince = _connection3.prepare("SELECT COUNT(*) FROM outbox WHERE lastAttemptAt >= ?");
                    try {
                        attemptsSince.bindLong(1, this.argument);
                        // COUNT(*) yields one row even over an empty table, so the 0 branch only
                        // covers a step() that returns false. The 64-bit count is narrowed to int.
                        return Integer.valueOf(attemptsSince.step() ? (int) attemptsSince.getLong(0) : 0);
                    } finally {
                        attemptsSince.close();
                    }
                case 3:
                    SQLiteConnection _connection4 = (SQLiteConnection) connectionObject;
                    Intrinsics.checkNotNullParameter(_connection4, "_connection");
                    // nextAttemptAt <= ? is inclusive, and ORDER BY id puts the lowest id first.
                    // With argument 800, a row id 7 due at 500 and a row id 3 due at 900, only id
                    // 7 is returned, because id 3 is not yet due.
                    SQLiteStatement pendingForSends = _connection4.prepare("SELECT * FROM outbox WHERE state = 'received' AND nextAttemptAt <= ? ORDER BY id LIMIT ?");
                    try {
                        // argument fills only the due-time placeholder. The limit is always bound
                        // to 1, so each call yields at most one row and a caller must call again
                        // to reach the next one.
                        pendingForSends.bindLong(1, this.argument);
                        // LIMIT 1
                        pendingForSends.bindLong(2, 1);
                        int colId3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "id");
                        int colServerId3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "serverId");
                        int colRecipient3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "recipient");
                        int colBody3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "body");
                        int colSource3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "source");
                        int colSubscriptionId3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "subscriptionId");
                        int colState3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "state");
                        int colAttempts3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "attempts");
                        int colErrorCode3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "errorCode");
                        int colLastError3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "lastError");
                        int colPartsTotal3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "partsTotal");
                        int colPartsSent3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "partsSent");
                        int colPartsDelivered3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "partsDelivered");
                        int colSentMask3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "sentMask");
                        int colDeliveredMask3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "deliveredMask");
                        int colCreatedAt3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "createdAt");
                        int colUpdatedAt3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "updatedAt");
                        int colLastAttemptAt3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "lastAttemptAt");
                        int colNextAttemptAt3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "nextAttemptAt");
                        int colSentAt3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "sentAt");
                        int colReportedState3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "reportedState");
                        int colReportDropped3 = SQLiteStatementUtil.getColumnIndexOrThrow(pendingForSends, "reportDropped");
                        // A fresh list per call. When no row is due it stays empty rather than
                        // null, and rowsReady returns it as is.
                        List<OutboxMessage> result = new ArrayList<>();
                        // Unlike kinds 0 and 1, this loop maps every row that step() yields,
                        // although the limit caps that at one.
                        while (pendingForSends.step()) {
                            long id3 = pendingForSends.getLong(colId3);
                            long serverId3 = pendingForSends.getLong(colServerId3);
                            String recipient3 = pendingForSends.getText(colRecipient3);
                            String body3 = pendingForSends.getText(colBody3);
                            String source3 = pendingForSends.isNull(colSource3) ? null : pendingForSends.getText(colSource3);
                            Integer subscriptionId5 = pendingForSends.isNull(colSubscriptionId3) ? null : Integer.valueOf((int) pendingForSends.getLong(colSubscriptionId3));
                            String state3 = pendingForSends.getText(colState3);
                            int attempts3 = (int) pendingForSends.getLong(colAttempts3);
                            String errorCode3 = pendingForSends.isNull(colErrorCode3) ? null : pendingForSends.getText(colErrorCode3);
                            String lastError3 = pendingForSends.isNull(colLastError3) ? null : pendingForSends.getText(colLastError3);
                            int partsTotal3 = (int) pendingForSends.getLong(colPartsTotal3);
                            int partsSent3 = (int) pendingForSends.getLong(colPartsSent3);
                            int partsDelivered3 = (int) pendingForSends.getLong(colPartsDelivered3);
                            long sentMask3 = pendingForSends.getLong(colSentMask3);
                            long deliveredMask3 = pendingForSends.getLong(colDeliveredMask3);
                            long createdAt3 = pendingForSends.getLong(colCreatedAt3);
                            long updatedAt3 = pendingForSends.getLong(colUpdatedAt3);
                            long lastAttemptAt3 = pendingForSends.getLong(colLastAttemptAt3);
                            long nextAttemptAt3 = pendingForSends.getLong(colNextAttemptAt3);
                            Long sentAt5 = pendingForSends.isNull(colSentAt3) ? null : Long.valueOf(pendingForSends.getLong(colSentAt3));
                            String reportedState3 = pendingForSends.isNull(colReportedState3) ? null : pendingForSends.getText(colReportedState3);
                            // Same rule as the single-row cases, written as one test: any nonzero
                            // stored value is true.
                            boolean reportDropped3 = ((int) pendingForSends.getLong(colReportDropped3)) != 0;
                            result.add(new OutboxMessage(id3, serverId3, recipient3, body3, source3, subscriptionId5, state3, attempts3, errorCode3, lastError3, partsTotal3, partsSent3, partsDelivered3, sentMask3, deliveredMask3, createdAt3, updatedAt3, lastAttemptAt3, nextAttemptAt3, sentAt5, reportedState3, reportDropped3));
                        }
                        return result;
                    } finally {
                        pendingForSends.close();
                    }
                case 4:
                    SQLiteConnection _connection5 = (SQLiteConnection) connectionObject;
                    Intrinsics.checkNotNullParameter(_connection5, "_connection");
                    // lastAttemptAt < ? is strict, and there is no ORDER BY or LIMIT. With
                    // argument 1000, a 'sending' row last tried at 1000 is left out, while one
                    // tried at 999 is listed along with every other such row.
                    SQLiteStatement stuckRows = _connection5.prepare("SELECT * FROM outbox WHERE state = 'sending' AND lastAttemptAt < ?");
                    try {
                        stuckRows.bindLong(1, this.argument);
                        int colId4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "id");
                        int colServerId4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "serverId");
                        int colRecipient4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "recipient");
                        int colBody4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "body");
                        int colSource4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "source");
                        int colSubscriptionId4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "subscriptionId");
                        int colState4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "state");
                        int colAttempts4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "attempts");
                        int colErrorCode4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "errorCode");
                        int colLastError4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "lastError");
                        int colPartsTotal4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "partsTotal");
                        int colPartsSent4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "partsSent");
                        int colPartsDelivered4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "partsDelivered");
                        int colSentMask4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "sentMask");
                        int colDeliveredMask4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "deliveredMask");
                        int colCreatedAt4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "createdAt");
                        int colUpdatedAt4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "updatedAt");
                        int colLastAttemptAt4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "lastAttemptAt");
                        int colNextAttemptAt4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "nextAttemptAt");
                        int colSentAt4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "sentAt");
                        int colReportedState4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "reportedState");
                        int colReportDropped4 = SQLiteStatementUtil.getColumnIndexOrThrow(stuckRows, "reportDropped");
                        // Empty, not null, when no 'sending' row was last tried before argument.
                        List<OutboxMessage> result2 = new ArrayList<>();
                        // Rows come in whatever order SQLite returns them, since the query sets
                        // none.
                        while (stuckRows.step()) {
                            long id4 = stuckRows.getLong(colId4);
                            long serverId4 = stuckRows.getLong(colServerId4);
                            String recipient4 = stuckRows.getText(colRecipient4);
                            String body4 = stuckRows.getText(colBody4);
                            String source4 = stuckRows.isNull(colSource4) ? null : stuckRows.getText(colSource4);
                            Integer subscriptionId6 = stuckRows.isNull(colSubscriptionId4) ? null : Integer.valueOf((int) stuckRows.getLong(colSubscriptionId4));
                            String state4 = stuckRows.getText(colState4);
                            int attempts4 = (int) stuckRows.getLong(colAttempts4);
                            String errorCode4 = stuckRows.isNull(colErrorCode4) ? null : stuckRows.getText(colErrorCode4);
                            String lastError4 = stuckRows.isNull(colLastError4) ? null : stuckRows.getText(colLastError4);
                            int partsTotal4 = (int) stuckRows.getLong(colPartsTotal4);
                            int partsSent4 = (int) stuckRows.getLong(colPartsSent4);
                            int partsDelivered4 = (int) stuckRows.getLong(colPartsDelivered4);
                            long sentMask4 = stuckRows.getLong(colSentMask4);
                            long deliveredMask4 = stuckRows.getLong(colDeliveredMask4);
                            long createdAt4 = stuckRows.getLong(colCreatedAt4);
                            long updatedAt4 = stuckRows.getLong(colUpdatedAt4);
                            long lastAttemptAt4 = stuckRows.getLong(colLastAttemptAt4);
                            long nextAttemptAt4 = stuckRows.getLong(colNextAttemptAt4);
                            Long sentAt6 = stuckRows.isNull(colSentAt4) ? null : Long.valueOf(stuckRows.getLong(colSentAt4));
                            String reportedState4 = stuckRows.isNull(colReportedState4) ? null : stuckRows.getText(colReportedState4);
                            // Nonzero means dropped, as in every other case.
                            boolean reportDropped4 = ((int) stuckRows.getLong(colReportDropped4)) != 0;
                            result2.add(new OutboxMessage(id4, serverId4, recipient4, body4, source4, subscriptionId6, state4, attempts4, errorCode4, lastError4, partsTotal4, partsSent4, partsDelivered4, sentMask4, deliveredMask4, createdAt4, updatedAt4, lastAttemptAt4, nextAttemptAt4, sentAt6, reportedState4, reportDropped4));
                        }
                        // The caller receives this ArrayList itself, so it can be modified after
                        // return.
                        return result2;
                    } finally {
                        stuckRows.close();
                    }
                case 6:
                    SQLiteConnection _connection7 = (SQLiteConnection) connectionObject;
                    Intrinsics.checkNotNullParameter(_connection7, "_connection");
                    // Counts the queue: rows claimed and not yet finished. argument is not used.
                    SQLiteStatement queued = _connection7.prepare("SELECT COUNT(*) FROM outbox WHERE state IN ('received', 'sending')");
                    try {
                        // The statement has no placeholder, so nothing is bound. As in kind 2, the
                        // count is narrowed to int, and 0 is returned only if step() yields no
                        // row.
                        return Integer.valueOf(queued.step() ? (int) queued.getLong(0) : 0);
                    } finally {
                        queued.close();
                    }
                case 8:
                    SQLiteConnection _connection8 = (SQLiteConnection) connectionObject;
                    Intrinsics.checkNotNullParameter(_connection8, "_connection");
                    // The serverIds of the same unfinished rows, whose leases are renewed. argument is
                    // not used.
                    SQLiteStatement leased = _connection8.prepare("SELECT serverId FROM outbox WHERE state IN ('received', 'sending')");
                    try {
                        // One Long per unfinished row, in the order SQLite returns them and with
                        // no de-duplication. Two rows sharing a serverId put that serverId in the
                        // list twice, and the list is empty when nothing is pending.
                        List<Long> ids = new ArrayList<>();
                        while (leased.step()) {
                            // Column 0 is the only column the statement selects, so it is read by
                            // position rather than looked up by name.
                            ids.add(Long.valueOf(leased.getLong(0)));
                        }
                        return ids;
                    } finally {
                        leased.close();
                    }
                case 9:
                    SQLiteConnection _connection9 = (SQLiteConnection) connectionObject;
                    Intrinsics.checkNotNullParameter(_connection9, "_connection");
                    // Finished rows whose report was not dropped, so their reports can be checked.
                    // argument is not used.
                    SQLiteStatement unreported = _connection9.prepare("SELECT * FROM outbox WHERE state IN ('sent', 'delivered', 'failed') AND reportDropped = 0");
                    try {
                        // The filter ignores reportedState, so finished rows whose reportedState
                        // already equals their state are listed too. Those are the rows
                        // OutboxPurgeQuery deletes once they are past its cutoff.
                        int colId9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "id");
                        int colServerId9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "serverId");
                        int colRecipient9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "recipient");
                        int colBody9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "body");
                        int colSource9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "source");
                        int colSubscriptionId9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "subscriptionId");
                        int colState9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "state");
                        int colAttempts9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "attempts");
                        int colErrorCode9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "errorCode");
                        int colLastError9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "lastError");
                        int colPartsTotal9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "partsTotal");
                        int colPartsSent9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "partsSent");
                        int colPartsDelivered9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "partsDelivered");
                        int colSentMask9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "sentMask");
                        int colDeliveredMask9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "deliveredMask");
                        int colCreatedAt9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "createdAt");
                        int colUpdatedAt9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "updatedAt");
                        int colLastAttemptAt9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "lastAttemptAt");
                        int colNextAttemptAt9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "nextAttemptAt");
                        int colSentAt9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "sentAt");
                        int colReportedState9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "reportedState");
                        int colReportDropped9 = SQLiteStatementUtil.getColumnIndexOrThrow(unreported, "reportDropped");
                        // Empty, not null, when every finished row has its report dropped or when
                        // no row is finished.
                        List<OutboxMessage> result4 = new ArrayList<>();
                        while (unreported.step()) {
                            long id9 = unreported.getLong(colId9);
                            long serverId9 = unreported.getLong(colServerId9);
                            String recipient9 = unreported.getText(colRecipient9);
                            String body9 = unreported.getText(colBody9);
                            String source9 = unreported.isNull(colSource9) ? null : unreported.getText(colSource9);
                            Integer subscriptionId9 = unreported.isNull(colSubscriptionId9) ? null : Integer.valueOf((int) unreported.getLong(colSubscriptionId9));
                            String state9 = unreported.getText(colState9);
                            int attempts9 = (int) unreported.getLong(colAttempts9);
                            String errorCode9 = unreported.isNull(colErrorCode9) ? null : unreported.getText(colErrorCode9);
                            String lastError9 = unreported.isNull(colLastError9) ? null : unreported.getText(colLastError9);
                            int partsTotal9 = (int) unreported.getLong(colPartsTotal9);
                            int partsSent9 = (int) unreported.getLong(colPartsSent9);
                            int partsDelivered9 = (int) unreported.getLong(colPartsDelivered9);
                            long sentMask9 = unreported.getLong(colSentMask9);
                            long deliveredMask9 = unreported.getLong(colDeliveredMask9);
                            long createdAt9 = unreported.getLong(colCreatedAt9);
                            long updatedAt9 = unreported.getLong(colUpdatedAt9);
                            long lastAttemptAt9 = unreported.getLong(colLastAttemptAt9);
                            long nextAttemptAt9 = unreported.getLong(colNextAttemptAt9);
                            Long sentAt9 = unreported.isNull(colSentAt9) ? null : Long.valueOf(unreported.getLong(colSentAt9));
                            String reportedState9 = unreported.isNull(colReportedState9) ? null : unreported.getText(colReportedState9);
                            // Always false here in practice, since the query keeps only rows whose
                            // reportDropped is 0, but the same mapping rule is kept.
                            boolean reportDropped9 = ((int) unreported.getLong(colReportDropped9)) != 0;
                            result4.add(new OutboxMessage(id9, serverId9, recipient9, body9, source9, subscriptionId9, state9, attempts9, errorCode9, lastError9, partsTotal9, partsSent9, partsDelivered9, sentMask9, deliveredMask9, createdAt9, updatedAt9, lastAttemptAt9, nextAttemptAt9, sentAt9, reportedState9, reportDropped9));
                        }
                        // No ORDER BY, so the order of the finished rows is whatever SQLite
                        // returns.
                        return result4;
                    } finally {
                        unreported.close();
                    }
                // Every other queryKind (5, 7, or outside 0 to 9) runs this query.
                default:
                    SQLiteConnection _connection6 = (SQLiteConnection) connectionObject;
                    Intrinsics.checkNotNullParameter(_connection6, "_connection");
                    // createdAt < ? is strict, and there is no ORDER BY or LIMIT. With argument
                    // 5000, every 'received' row created at 4999 or earlier is listed and one
                    // created at 5000 is not. Unlike kind 3, nextAttemptAt is not checked.
                    SQLiteStatement orphanedForSends = _connection6.prepare("SELECT * FROM outbox WHERE state = 'received' AND createdAt < ?");
                    try {
                        // The default query has one placeholder, and argument fills it as it does
                        // for kinds 0 to 4.
                        orphanedForSends.bindLong(1, this.argument);
                        int colId5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "id");
                        int colServerId5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "serverId");
                        int colRecipient5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "recipient");
                        int colBody5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "body");
                        int colSource5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "source");
                        int colSubscriptionId5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "subscriptionId");
                        int colState5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "state");
                        int colAttempts5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "attempts");
                        int colErrorCode5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "errorCode");
                        int colLastError5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "lastError");
                        int colPartsTotal5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "partsTotal");
                        int colPartsSent5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "partsSent");
                        int colPartsDelivered5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "partsDelivered");
                        int colSentMask5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "sentMask");
                        int colDeliveredMask5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "deliveredMask");
                        int colCreatedAt5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "createdAt");
                        int colUpdatedAt5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "updatedAt");
                        int colLastAttemptAt5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "lastAttemptAt");
                        int colNextAttemptAt5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "nextAttemptAt");
                        int colSentAt5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "sentAt");
                        int colReportedState5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "reportedState");
                        int colReportDropped5 = SQLiteStatementUtil.getColumnIndexOrThrow(orphanedForSends, "reportDropped");
                        // Empty, not null, when no 'received' row was created before argument.
                        List<OutboxMessage> result3 = new ArrayList<>();
                        while (orphanedForSends.step()) {
                            long id5 = orphanedForSends.getLong(colId5);
                            long serverId5 = orphanedForSends.getLong(colServerId5);
                            String recipient5 = orphanedForSends.getText(colRecipient5);
                            String body5 = orphanedForSends.getText(colBody5);
                            String source5 = orphanedForSends.isNull(colSource5) ? null : orphanedForSends.getText(colSource5);
                            Integer subscriptionId7 = orphanedForSends.isNull(colSubscriptionId5) ? null : Integer.valueOf((int) orphanedForSends.getLong(colSubscriptionId5));
                            String state5 = orphanedForSends.getText(colState5);
                            int attempts5 = (int) orphanedForSends.getLong(colAttempts5);
                            String errorCode5 = orphanedForSends.isNull(colErrorCode5) ? null : orphanedForSends.getText(colErrorCode5);
                            String lastError5 = orphanedForSends.isNull(colLastError5) ? null : orphanedForSends.getText(colLastError5);
                            int partsTotal5 = (int) orphanedForSends.getLong(colPartsTotal5);
                            int partsSent5 = (int) orphanedForSends.getLong(colPartsSent5);
                            int partsDelivered5 = (int) orphanedForSends.getLong(colPartsDelivered5);
                            long sentMask5 = orphanedForSends.getLong(colSentMask5);
                            long deliveredMask5 = orphanedForSends.getLong(colDeliveredMask5);
                            long createdAt5 = orphanedForSends.getLong(colCreatedAt5);
                            long updatedAt5 = orphanedForSends.getLong(colUpdatedAt5);
                            long lastAttemptAt5 = orphanedForSends.getLong(colLastAttemptAt5);
                            long nextAttemptAt5 = orphanedForSends.getLong(colNextAttemptAt5);
                            Long sentAt7 = orphanedForSends.isNull(colSentAt5) ? null : Long.valueOf(orphanedForSends.getLong(colSentAt5));
                            String reportedState5 = orphanedForSends.isNull(colReportedState5) ? null : orphanedForSends.getText(colReportedState5);
                            // Nonzero means dropped, as in the other list-building cases.
                            boolean reportDropped5 = ((int) orphanedForSends.getLong(colReportDropped5)) != 0;
                            result3.add(new OutboxMessage(id5, serverId5, recipient5, body5, source5, subscriptionId7, state5, attempts5, errorCode5, lastError5, partsTotal5, partsSent5, partsDelivered5, sentMask5, deliveredMask5, createdAt5, updatedAt5, lastAttemptAt5, nextAttemptAt5, sentAt7, reportedState5, reportDropped5));
                        }
                        // Returned without sorting or de-duplication.
                        return result3;
                    } finally {
                        // Closed on every exit, including a throw from a column lookup or read.
                        orphanedForSends.close();
                    }
            }
        } catch (Throwable thrown) {
            // rethrow always throws, so this throw is never reached. It only gives the catch block
            // an ending without a return value.
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions from the statement calls pass through invoke() undeclared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T has no effect at run time because of erasure, so the original Throwable is
        // thrown unchanged, whatever its type.
        throw (T) thrown;
    }
}
