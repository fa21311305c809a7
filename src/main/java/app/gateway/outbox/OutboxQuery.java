package app.gateway.outbox;

import java.util.ArrayList;
import java.util.List;

import l1.a_2;
import l1.c_2;
import r2.f_2;
import s4.l_2;
import t4.g_2;

/**
 * Runs one of six fixed reads on the outbox table, chosen by queryKind, with argument bound to the
 * first placeholder of each.
 */
public final class OutboxQuery implements l_2 {

    /**
     * 0 selects by id, 1 by serverId, 2 counts recent attempts, 3 lists due 'received' rows and 4
     * lists old 'sending' rows. Any other value runs the 'received' createdAt query.
     */
    public final int queryKind;

    /**
     * Its meaning depends on queryKind: a row id, a serverId, or a timestamp to compare against.
     */
    public final long argument;

    /**
     * Parameter order is (argument, queryKind), the reverse of the field order. An int passed
     * first widens to long, so swapped int arguments still compile.
     */
    public OutboxQuery(long argument, int queryKind) {
        this.queryKind = queryKind;
        this.argument = argument;
    }

    /**
     * Returns an OutboxMessage or null for kinds 0 and 1, and an Integer for kind 2. For all other
     * kinds it returns a List of OutboxMessage, which may be empty.
     */
    @Override
    public final Object i(Object connectionObject) {
        try {
            switch (this.queryKind) {
                case 0:
                    a_2 _connection = (a_2) connectionObject;
                    g_2.e(_connection, "_connection");
                    // Only the first matching row is read.
                    c_2 _stmt = _connection.I("SELECT * FROM outbox WHERE id = ?");
                    try {
                        // Starts true and is cleared only when the stored value is exactly 0, so
                        // any non-zero value, negative included, reads as true. The list queries
                        // give the same result with != 0.
                        boolean reportDropped = true;
                        // Bind positions start at 1, so placeholder 1 receives argument.
                        _stmt.c(this.argument, 1);
                        int colId = f_2.u(_stmt, "id");
                        int colServerId = f_2.u(_stmt, "serverId");
                        int colRecipient = f_2.u(_stmt, "recipient");
                        int colBody = f_2.u(_stmt, "body");
                        int colSource = f_2.u(_stmt, "source");
                        int colSubscriptionId = f_2.u(_stmt, "subscriptionId");
                        int colState = f_2.u(_stmt, "state");
                        int colAttempts = f_2.u(_stmt, "attempts");
                        int colErrorCode = f_2.u(_stmt, "errorCode");
                        int colLastError = f_2.u(_stmt, "lastError");
                        int colPartsTotal = f_2.u(_stmt, "partsTotal");
                        int colPartsSent = f_2.u(_stmt, "partsSent");
                        int colPartsDelivered = f_2.u(_stmt, "partsDelivered");
                        int colSentMask = f_2.u(_stmt, "sentMask");
                        int colDeliveredMask = f_2.u(_stmt, "deliveredMask");
                        int colCreatedAt = f_2.u(_stmt, "createdAt");
                        int colUpdatedAt = f_2.u(_stmt, "updatedAt");
                        int colLastAttemptAt = f_2.u(_stmt, "lastAttemptAt");
                        int colNextAttemptAt = f_2.u(_stmt, "nextAttemptAt");
                        int colSentAt = f_2.u(_stmt, "sentAt");
                        int colReportedState = f_2.u(_stmt, "reportedState");
                        int colReportDropped = f_2.u(_stmt, "reportDropped");
                        // No matching row gives null rather than an exception.
                        if (_stmt.F()) {
                            long id = _stmt.getLong(colId);
                            long serverId = _stmt.getLong(colServerId);
                            // recipient, body and state are read without an isNull check, unlike
                            // the optional columns below.
                            String recipient = _stmt.k(colRecipient);
                            String body = _stmt.k(colBody);
                            // Each optional column is checked first, so SQL NULL becomes Java
                            // null.
                            String source = _stmt.isNull(colSource) ? null : _stmt.k(colSource);
                            // Narrowing to int keeps only the low 32 bits: a stored 4294967297
                            // comes back as 1.
                            Integer subscriptionId = _stmt.isNull(colSubscriptionId) ? null : Integer.valueOf((int) _stmt.getLong(colSubscriptionId));
                            String state = _stmt.k(colState);
                            // attempts and the three part counters are narrowed to int in the same
                            // way.
                            int attempts = (int) _stmt.getLong(colAttempts);
                            String errorCode = _stmt.isNull(colErrorCode) ? null : _stmt.k(colErrorCode);
                            String lastError = _stmt.isNull(colLastError) ? null : _stmt.k(colLastError);
                            int partsTotal = (int) _stmt.getLong(colPartsTotal);
                            int partsSent = (int) _stmt.getLong(colPartsSent);
                            int partsDelivered = (int) _stmt.getLong(colPartsDelivered);
                            // Both masks stay long, so all 64 bits are kept. Nothing here checks
                            // them against the part counters.
                            long sentMask = _stmt.getLong(colSentMask);
                            long deliveredMask = _stmt.getLong(colDeliveredMask);
                            // All timestamps stay long; sentAt is the only nullable one.
                            long createdAt = _stmt.getLong(colCreatedAt);
                            long updatedAt = _stmt.getLong(colUpdatedAt);
                            long lastAttemptAt = _stmt.getLong(colLastAttemptAt);
                            long nextAttemptAt = _stmt.getLong(colNextAttemptAt);
                            Long sentAt = _stmt.isNull(colSentAt) ? null : Long.valueOf(_stmt.getLong(colSentAt));
                            String reportedState = _stmt.isNull(colReportedState) ? null : _stmt.k(colReportedState);
                            if (((int) _stmt.getLong(colReportDropped)) == 0) {
                                reportDropped = false;
                            }
                            // Values follow the constructor's parameter order. With 22 of them,
                            // two adjacent long or int values could be swapped without a compile
                            // error.
                            return new OutboxMessage(id, serverId, recipient, body, source, subscriptionId, state, attempts, errorCode, lastError, partsTotal, partsSent, partsDelivered, sentMask, deliveredMask, createdAt, updatedAt, lastAttemptAt, nextAttemptAt, sentAt, reportedState, reportDropped);
                        }
                        return null;
                    } finally {
                        // Runs on every exit, the return above and a thrown exception alike, so
                        // the statement is always closed.
                        _stmt.close();
                    }
                case 1:
                    a_2 _connection2 = (a_2) connectionObject;
                    g_2.e(_connection2, "_connection");
                    // Same mapping as kind 0, keyed on serverId. If several rows share a serverId,
                    // only the first is used, and with no ORDER BY that row is not fixed.
                    c_2 _stmt2 = _connection2.I("SELECT * FROM outbox WHERE serverId = ?");
                    try {
                        boolean reportDropped2 = true;
                        _stmt2.c(this.argument, 1);
                        int colId2 = f_2.u(_stmt2, "id");
                        int colServerId2 = f_2.u(_stmt2, "serverId");
                        int colRecipient2 = f_2.u(_stmt2, "recipient");
                        int colBody2 = f_2.u(_stmt2, "body");
                        int colSource2 = f_2.u(_stmt2, "source");
                        int colSubscriptionId2 = f_2.u(_stmt2, "subscriptionId");
                        int colState2 = f_2.u(_stmt2, "state");
                        int colAttempts2 = f_2.u(_stmt2, "attempts");
                        int colErrorCode2 = f_2.u(_stmt2, "errorCode");
                        int colLastError2 = f_2.u(_stmt2, "lastError");
                        int colPartsTotal2 = f_2.u(_stmt2, "partsTotal");
                        int colPartsSent2 = f_2.u(_stmt2, "partsSent");
                        int colPartsDelivered2 = f_2.u(_stmt2, "partsDelivered");
                        int colSentMask2 = f_2.u(_stmt2, "sentMask");
                        int colDeliveredMask2 = f_2.u(_stmt2, "deliveredMask");
                        int colCreatedAt2 = f_2.u(_stmt2, "createdAt");
                        int colUpdatedAt2 = f_2.u(_stmt2, "updatedAt");
                        int colLastAttemptAt2 = f_2.u(_stmt2, "lastAttemptAt");
                        int colNextAttemptAt2 = f_2.u(_stmt2, "nextAttemptAt");
                        int colSentAt2 = f_2.u(_stmt2, "sentAt");
                        int colReportedState2 = f_2.u(_stmt2, "reportedState");
                        int colReportDropped2 = f_2.u(_stmt2, "reportDropped");
                        if (_stmt2.F()) {
                            long id2 = _stmt2.getLong(colId2);
                            long serverId2 = _stmt2.getLong(colServerId2);
                            String recipient2 = _stmt2.k(colRecipient2);
                            String body2 = _stmt2.k(colBody2);
                            String source2 = _stmt2.isNull(colSource2) ? null : _stmt2.k(colSource2);
                            Integer subscriptionId4 = _stmt2.isNull(colSubscriptionId2) ? null : Integer.valueOf((int) _stmt2.getLong(colSubscriptionId2));
                            String state2 = _stmt2.k(colState2);
                            int attempts2 = (int) _stmt2.getLong(colAttempts2);
                            String errorCode2 = _stmt2.isNull(colErrorCode2) ? null : _stmt2.k(colErrorCode2);
                            String lastError2 = _stmt2.isNull(colLastError2) ? null : _stmt2.k(colLastError2);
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
                            String reportedState2 = _stmt2.isNull(colReportedState2) ? null : _stmt2.k(colReportedState2);
                            if (((int) _stmt2.getLong(colReportDropped2)) == 0) {
                                reportDropped2 = false;
                            }
                            return new OutboxMessage(id2, serverId2, recipient2, body2, source2, subscriptionId4, state2, attempts2, errorCode2, lastError2, partsTotal2, partsSent2, partsDelivered2, sentMask2, deliveredMask2, createdAt2, updatedAt2, lastAttemptAt2, nextAttemptAt2, sentAt4, reportedState2, reportDropped2);
                        }
                        return null;
                    } finally {
                        _stmt2.close();
                    }
                case 2:
                    a_2 _connection3 = (a_2) connectionObject;
                    g_2.e(_connection3, "_connection");
                    // The bound is inclusive: a row whose lastAttemptAt equals argument is
                    // counted.
                    c_2 crashesSince = _connection3.I("SELECT COUNT(*) FROM outbox WHERE lastAttemptAt >= ?");
                    try {
                        crashesSince.c(this.argument, 1);
                        // Result columns are read from position 0, while bind positions start at
                        // 1. The 0 fallback applies only if no row comes back at all.
                        return Integer.valueOf(crashesSince.F() ? (int) crashesSince.getLong(0) : 0);
                    } finally {
                        crashesSince.close();
                    }
                case 3:
                    a_2 _connection4 = (a_2) connectionObject;
                    g_2.e(_connection4, "_connection");
                    // Selects rows due at or before argument, lowest id first.
                    c_2 pendingForSends = _connection4.I("SELECT * FROM outbox WHERE state = 'received' AND nextAttemptAt <= ? ORDER BY id LIMIT ?");
                    try {
                        // Placeholder 1 holds the time bound and placeholder 2 the LIMIT.
                        pendingForSends.c(this.argument, 1);
                        // LIMIT 1
                        pendingForSends.c(1, 2);
                        int colId3 = f_2.u(pendingForSends, "id");
                        int colServerId3 = f_2.u(pendingForSends, "serverId");
                        int colRecipient3 = f_2.u(pendingForSends, "recipient");
                        int colBody3 = f_2.u(pendingForSends, "body");
                        int colSource3 = f_2.u(pendingForSends, "source");
                        int colSubscriptionId3 = f_2.u(pendingForSends, "subscriptionId");
                        int colState3 = f_2.u(pendingForSends, "state");
                        int colAttempts3 = f_2.u(pendingForSends, "attempts");
                        int colErrorCode3 = f_2.u(pendingForSends, "errorCode");
                        int colLastError3 = f_2.u(pendingForSends, "lastError");
                        int colPartsTotal3 = f_2.u(pendingForSends, "partsTotal");
                        int colPartsSent3 = f_2.u(pendingForSends, "partsSent");
                        int colPartsDelivered3 = f_2.u(pendingForSends, "partsDelivered");
                        int colSentMask3 = f_2.u(pendingForSends, "sentMask");
                        int colDeliveredMask3 = f_2.u(pendingForSends, "deliveredMask");
                        int colCreatedAt3 = f_2.u(pendingForSends, "createdAt");
                        int colUpdatedAt3 = f_2.u(pendingForSends, "updatedAt");
                        int colLastAttemptAt3 = f_2.u(pendingForSends, "lastAttemptAt");
                        int colNextAttemptAt3 = f_2.u(pendingForSends, "nextAttemptAt");
                        int colSentAt3 = f_2.u(pendingForSends, "sentAt");
                        int colReportedState3 = f_2.u(pendingForSends, "reportedState");
                        int colReportDropped3 = f_2.u(pendingForSends, "reportDropped");
                        // When nothing is due, this comes back empty, not null.
                        List<OutboxMessage> result = new ArrayList<>();
                        // The loop reads until rows run out, but the bound LIMIT caps it at one
                        // row.
                        while (pendingForSends.F()) {
                            long id3 = pendingForSends.getLong(colId3);
                            long serverId3 = pendingForSends.getLong(colServerId3);
                            String recipient3 = pendingForSends.k(colRecipient3);
                            String body3 = pendingForSends.k(colBody3);
                            String source3 = pendingForSends.isNull(colSource3) ? null : pendingForSends.k(colSource3);
                            Integer subscriptionId5 = pendingForSends.isNull(colSubscriptionId3) ? null : Integer.valueOf((int) pendingForSends.getLong(colSubscriptionId3));
                            String state3 = pendingForSends.k(colState3);
                            int attempts3 = (int) pendingForSends.getLong(colAttempts3);
                            String errorCode3 = pendingForSends.isNull(colErrorCode3) ? null : pendingForSends.k(colErrorCode3);
                            String lastError3 = pendingForSends.isNull(colLastError3) ? null : pendingForSends.k(colLastError3);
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
                            String reportedState3 = pendingForSends.isNull(colReportedState3) ? null : pendingForSends.k(colReportedState3);
                            // Same rule as kind 0: only exactly 0 reads as false.
                            boolean reportDropped3 = ((int) pendingForSends.getLong(colReportDropped3)) != 0;
                            result.add(new OutboxMessage(id3, serverId3, recipient3, body3, source3, subscriptionId5, state3, attempts3, errorCode3, lastError3, partsTotal3, partsSent3, partsDelivered3, sentMask3, deliveredMask3, createdAt3, updatedAt3, lastAttemptAt3, nextAttemptAt3, sentAt5, reportedState3, reportDropped3));
                        }
                        // A new list is built on every call and handed to the caller.
                        return result;
                    } finally {
                        pendingForSends.close();
                    }
                case 4:
                    a_2 _connection5 = (a_2) connectionObject;
                    g_2.e(_connection5, "_connection");
                    // The bound is strict: a 'sending' row whose lastAttemptAt equals argument is
                    // left out. With no LIMIT, every match is loaded into memory.
                    c_2 staleStuckIds = _connection5.I("SELECT * FROM outbox WHERE state = 'sending' AND lastAttemptAt < ?");
                    try {
                        staleStuckIds.c(this.argument, 1);
                        int colId4 = f_2.u(staleStuckIds, "id");
                        int colServerId4 = f_2.u(staleStuckIds, "serverId");
                        int colRecipient4 = f_2.u(staleStuckIds, "recipient");
                        int colBody4 = f_2.u(staleStuckIds, "body");
                        int colSource4 = f_2.u(staleStuckIds, "source");
                        int colSubscriptionId4 = f_2.u(staleStuckIds, "subscriptionId");
                        int colState4 = f_2.u(staleStuckIds, "state");
                        int colAttempts4 = f_2.u(staleStuckIds, "attempts");
                        int colErrorCode4 = f_2.u(staleStuckIds, "errorCode");
                        int colLastError4 = f_2.u(staleStuckIds, "lastError");
                        int colPartsTotal4 = f_2.u(staleStuckIds, "partsTotal");
                        int colPartsSent4 = f_2.u(staleStuckIds, "partsSent");
                        int colPartsDelivered4 = f_2.u(staleStuckIds, "partsDelivered");
                        int colSentMask4 = f_2.u(staleStuckIds, "sentMask");
                        int colDeliveredMask4 = f_2.u(staleStuckIds, "deliveredMask");
                        int colCreatedAt4 = f_2.u(staleStuckIds, "createdAt");
                        int colUpdatedAt4 = f_2.u(staleStuckIds, "updatedAt");
                        int colLastAttemptAt4 = f_2.u(staleStuckIds, "lastAttemptAt");
                        int colNextAttemptAt4 = f_2.u(staleStuckIds, "nextAttemptAt");
                        int colSentAt4 = f_2.u(staleStuckIds, "sentAt");
                        int colReportedState4 = f_2.u(staleStuckIds, "reportedState");
                        int colReportDropped4 = f_2.u(staleStuckIds, "reportDropped");
                        List<OutboxMessage> result2 = new ArrayList<>();
                        while (staleStuckIds.F()) {
                            long id4 = staleStuckIds.getLong(colId4);
                            long serverId4 = staleStuckIds.getLong(colServerId4);
                            String recipient4 = staleStuckIds.k(colRecipient4);
                            String body4 = staleStuckIds.k(colBody4);
                            String source4 = staleStuckIds.isNull(colSource4) ? null : staleStuckIds.k(colSource4);
                            Integer subscriptionId6 = staleStuckIds.isNull(colSubscriptionId4) ? null : Integer.valueOf((int) staleStuckIds.getLong(colSubscriptionId4));
                            String state4 = staleStuckIds.k(colState4);
                            int attempts4 = (int) staleStuckIds.getLong(colAttempts4);
                            String errorCode4 = staleStuckIds.isNull(colErrorCode4) ? null : staleStuckIds.k(colErrorCode4);
                            String lastError4 = staleStuckIds.isNull(colLastError4) ? null : staleStuckIds.k(colLastError4);
                            int partsTotal4 = (int) staleStuckIds.getLong(colPartsTotal4);
                            int partsSent4 = (int) staleStuckIds.getLong(colPartsSent4);
                            int partsDelivered4 = (int) staleStuckIds.getLong(colPartsDelivered4);
                            long sentMask4 = staleStuckIds.getLong(colSentMask4);
                            long deliveredMask4 = staleStuckIds.getLong(colDeliveredMask4);
                            long createdAt4 = staleStuckIds.getLong(colCreatedAt4);
                            long updatedAt4 = staleStuckIds.getLong(colUpdatedAt4);
                            long lastAttemptAt4 = staleStuckIds.getLong(colLastAttemptAt4);
                            long nextAttemptAt4 = staleStuckIds.getLong(colNextAttemptAt4);
                            Long sentAt6 = staleStuckIds.isNull(colSentAt4) ? null : Long.valueOf(staleStuckIds.getLong(colSentAt4));
                            String reportedState4 = staleStuckIds.isNull(colReportedState4) ? null : staleStuckIds.k(colReportedState4);
                            boolean reportDropped4 = ((int) staleStuckIds.getLong(colReportDropped4)) != 0;
                            result2.add(new OutboxMessage(id4, serverId4, recipient4, body4, source4, subscriptionId6, state4, attempts4, errorCode4, lastError4, partsTotal4, partsSent4, partsDelivered4, sentMask4, deliveredMask4, createdAt4, updatedAt4, lastAttemptAt4, nextAttemptAt4, sentAt6, reportedState4, reportDropped4));
                        }
                        return result2;
                    } finally {
                        staleStuckIds.close();
                    }
                // Every queryKind outside 0 to 4 runs this query.
                default:
                    a_2 _connection6 = (a_2) connectionObject;
                    g_2.e(_connection6, "_connection");
                    // Selects 'received' rows created strictly before argument, in no set order
                    // and with no limit. nextAttemptAt is not consulted.
                    c_2 orphanedForSends = _connection6.I("SELECT * FROM outbox WHERE state = 'received' AND createdAt < ?");
                    try {
                        orphanedForSends.c(this.argument, 1);
                        int colId5 = f_2.u(orphanedForSends, "id");
                        int colServerId5 = f_2.u(orphanedForSends, "serverId");
                        int colRecipient5 = f_2.u(orphanedForSends, "recipient");
                        int colBody5 = f_2.u(orphanedForSends, "body");
                        int colSource5 = f_2.u(orphanedForSends, "source");
                        int colSubscriptionId5 = f_2.u(orphanedForSends, "subscriptionId");
                        int colState5 = f_2.u(orphanedForSends, "state");
                        int colAttempts5 = f_2.u(orphanedForSends, "attempts");
                        int colErrorCode5 = f_2.u(orphanedForSends, "errorCode");
                        int colLastError5 = f_2.u(orphanedForSends, "lastError");
                        int colPartsTotal5 = f_2.u(orphanedForSends, "partsTotal");
                        int colPartsSent5 = f_2.u(orphanedForSends, "partsSent");
                        int colPartsDelivered5 = f_2.u(orphanedForSends, "partsDelivered");
                        int colSentMask5 = f_2.u(orphanedForSends, "sentMask");
                        int colDeliveredMask5 = f_2.u(orphanedForSends, "deliveredMask");
                        int colCreatedAt5 = f_2.u(orphanedForSends, "createdAt");
                        int colUpdatedAt5 = f_2.u(orphanedForSends, "updatedAt");
                        int colLastAttemptAt5 = f_2.u(orphanedForSends, "lastAttemptAt");
                        int colNextAttemptAt5 = f_2.u(orphanedForSends, "nextAttemptAt");
                        int colSentAt5 = f_2.u(orphanedForSends, "sentAt");
                        int colReportedState5 = f_2.u(orphanedForSends, "reportedState");
                        int colReportDropped5 = f_2.u(orphanedForSends, "reportDropped");
                        List<OutboxMessage> result3 = new ArrayList<>();
                        while (orphanedForSends.F()) {
                            long id5 = orphanedForSends.getLong(colId5);
                            long serverId5 = orphanedForSends.getLong(colServerId5);
                            String recipient5 = orphanedForSends.k(colRecipient5);
                            String body5 = orphanedForSends.k(colBody5);
                            String source5 = orphanedForSends.isNull(colSource5) ? null : orphanedForSends.k(colSource5);
                            Integer subscriptionId7 = orphanedForSends.isNull(colSubscriptionId5) ? null : Integer.valueOf((int) orphanedForSends.getLong(colSubscriptionId5));
                            String state5 = orphanedForSends.k(colState5);
                            int attempts5 = (int) orphanedForSends.getLong(colAttempts5);
                            String errorCode5 = orphanedForSends.isNull(colErrorCode5) ? null : orphanedForSends.k(colErrorCode5);
                            String lastError5 = orphanedForSends.isNull(colLastError5) ? null : orphanedForSends.k(colLastError5);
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
                            String reportedState5 = orphanedForSends.isNull(colReportedState5) ? null : orphanedForSends.k(colReportedState5);
                            boolean reportDropped5 = ((int) orphanedForSends.getLong(colReportDropped5)) != 0;
                            result3.add(new OutboxMessage(id5, serverId5, recipient5, body5, source5, subscriptionId7, state5, attempts5, errorCode5, lastError5, partsTotal5, partsSent5, partsDelivered5, sentMask5, deliveredMask5, createdAt5, updatedAt5, lastAttemptAt5, nextAttemptAt5, sentAt7, reportedState5, reportDropped5));
                        }
                        return result3;
                    } finally {
                        orphanedForSends.close();
                    }
            }
        } catch (Throwable thrown) {
            // The original throwable is rethrown unchanged, checked ones included, so callers see
            // the statement's own exception type.
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions from the statement calls pass through i() undeclared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
