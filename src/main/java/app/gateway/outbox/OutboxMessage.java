/*
 * Holds one row of the outbox table in memory and never changes after it is built: the message's
 * recipient and body, its server id, part and attempt progress, error details and timestamps. copy
 * produces a changed version field by field under a bit mask. equals, hashCode and toString all
 * cover the same 22 fields, so two instances are equal only when every column matches.
 * Reference-typed fields the constructor does not null-check line up with the nullable columns of
 * the table.
 */
package app.gateway.outbox;

import kotlin.jvm.internal.Intrinsics;

import unnamed.HashUtil;

public final class OutboxMessage {
    /**
     * Local primary key, auto-incremented by the table.
     */
    public final long id;

    /**
     * The table holds a unique index on this column, so at most one row exists per server id.
     */
    public final long serverId;

    public final String recipient;

    public final String body;

    public final String source;

    /**
     * Nullable and boxed, matching the nullable subscriptionId column.
     */
    public final Integer subscriptionId;

    /**
     * Indexed in the table, so rows can be looked up by state.
     */
    public final String state;

    public final int attempts;

    public final String errorCode;

    public final String lastError;

    public final int partsTotal;

    public final int partsSent;

    public final int partsDelivered;

    public final long sentMask;

    public final long deliveredMask;

    public final long createdAt;

    public final long updatedAt;

    public final long lastAttemptAt;

    public final long nextAttemptAt;

    /**
     * Nullable, unlike the other timestamps, which are primitive longs that must always hold a
     * value.
     */
    public final Long sentAt;

    public final String reportedState;

    public final boolean reportDropped;

    /**
     * Only recipient, body and state are null-checked, matching the NOT NULL text columns. The
     * other reference fields may be null.
     */
    public OutboxMessage(long id, long serverId, String recipient, String body, String source, Integer subscriptionId, String state, int attempts, String errorCode, String lastError, int partsTotal, int partsSent, int partsDelivered, long sentMask, long deliveredMask, long createdAt, long updatedAt, long lastAttemptAt, long nextAttemptAt, Long sentAt, String reportedState, boolean reportDropped) {
        Intrinsics.checkNotNullParameter(recipient, "recipient");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(state, "state");
        this.id = id;
        this.serverId = serverId;
        this.recipient = recipient;
        this.body = body;
        this.source = source;
        this.subscriptionId = subscriptionId;
        this.state = state;
        this.attempts = attempts;
        this.errorCode = errorCode;
        this.lastError = lastError;
        this.partsTotal = partsTotal;
        this.partsSent = partsSent;
        this.partsDelivered = partsDelivered;
        this.sentMask = sentMask;
        this.deliveredMask = deliveredMask;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.lastAttemptAt = lastAttemptAt;
        this.nextAttemptAt = nextAttemptAt;
        this.sentAt = sentAt;
        this.reportedState = reportedState;
        this.reportDropped = reportDropped;
    }

    // A set bit in mask keeps the current value of the matching field.
    public static OutboxMessage copy(OutboxMessage outboxMessage, long id, Integer subscriptionId, String state, int attempts, String errorCode, String lastError, int partsTotal, int partsSent, int partsDelivered, long sentMask, long deliveredMask, long updatedAt, long lastAttemptAt, long nextAttemptAt, Long sentAt, String reportedState, int mask) {
        // Bit values: id 1, body 8, subscriptionId 32, state 64, attempts 128, errorCode 256 up
        // through deliveredMask 16384, then updatedAt 65536 up through reportDropped 2097152.
        // serverId, recipient, source and createdAt have no bit and always come from the original.
        // Example: mask 4161449, which is every bit except 64, yields a copy that differs only in
        // state.
        long newId = (mask & 1) != 0 ? outboxMessage.id : id;
        long newServerId = outboxMessage.serverId;
        String newRecipient = outboxMessage.recipient;
        String newBody = (mask & 8) != 0 ? outboxMessage.body : "";
        String newSource = outboxMessage.source;
        Integer newSubscriptionId = (mask & 32) != 0 ? outboxMessage.subscriptionId : subscriptionId;
        String newState = (mask & 64) != 0 ? outboxMessage.state : state;
        int newAttempts = (mask & 128) != 0 ? outboxMessage.attempts : attempts;
        String newErrorCode = (mask & 256) != 0 ? outboxMessage.errorCode : errorCode;
        String newLastError = (mask & 512) != 0 ? outboxMessage.lastError : lastError;
        int newPartsTotal = (mask & 1024) != 0 ? outboxMessage.partsTotal : partsTotal;
        int newPartsSent = (mask & 2048) != 0 ? outboxMessage.partsSent : partsSent;
        int newPartsDelivered = (mask & 4096) != 0 ? outboxMessage.partsDelivered : partsDelivered;
        long newSentMask = (mask & 8192) != 0 ? outboxMessage.sentMask : sentMask;
        long newDeliveredMask = (mask & 16384) != 0 ? outboxMessage.deliveredMask : deliveredMask;
        long newCreatedAt = outboxMessage.createdAt;
        long newUpdatedAt = (65536 & mask) != 0 ? outboxMessage.updatedAt : updatedAt;
        long newLastAttemptAt = (131072 & mask) != 0 ? outboxMessage.lastAttemptAt : lastAttemptAt;
        long newNextAttemptAt = (262144 & mask) != 0 ? outboxMessage.nextAttemptAt : nextAttemptAt;
        Long newSentAt = (524288 & mask) != 0 ? outboxMessage.sentAt : sentAt;
        String newReportedState = (mask & 1048576) != 0 ? outboxMessage.reportedState : reportedState;
        boolean newReportDropped = (mask & 2097152) != 0 ? outboxMessage.reportDropped : true;
        outboxMessage.getClass();
        // The copy is checked against the same non-null rule as the constructor before it is
        // built.
        Intrinsics.checkNotNullParameter(newRecipient, "recipient");
        Intrinsics.checkNotNullParameter(newBody, "body");
        Intrinsics.checkNotNullParameter(newState, "state");
        return new OutboxMessage(newId, newServerId, newRecipient, newBody, newSource, newSubscriptionId, newState, newAttempts, newErrorCode, newLastError, newPartsTotal, newPartsSent, newPartsDelivered, newSentMask, newDeliveredMask, newCreatedAt, newUpdatedAt, newLastAttemptAt, newNextAttemptAt, newSentAt, newReportedState, newReportDropped);
    }

    /**
     * Compares every field in declaration order and returns at the first difference. Reference
     * fields use null-safe equality, so two nulls match.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OutboxMessage)) {
            return false;
        }
        OutboxMessage outboxMessage = (OutboxMessage) obj;
        if (this.id != outboxMessage.id) {
            return false;
        }
        if (this.serverId != outboxMessage.serverId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.recipient, outboxMessage.recipient)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.body, outboxMessage.body)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.source, outboxMessage.source)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.subscriptionId, outboxMessage.subscriptionId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.state, outboxMessage.state)) {
            return false;
        }
        if (this.attempts != outboxMessage.attempts) {
            return false;
        }
        if (!Intrinsics.areEqual(this.errorCode, outboxMessage.errorCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lastError, outboxMessage.lastError)) {
            return false;
        }
        if (this.partsTotal != outboxMessage.partsTotal) {
            return false;
        }
        if (this.partsSent != outboxMessage.partsSent) {
            return false;
        }
        if (this.partsDelivered != outboxMessage.partsDelivered) {
            return false;
        }
        if (this.sentMask != outboxMessage.sentMask) {
            return false;
        }
        if (this.deliveredMask != outboxMessage.deliveredMask) {
            return false;
        }
        if (this.createdAt != outboxMessage.createdAt) {
            return false;
        }
        if (this.updatedAt != outboxMessage.updatedAt) {
            return false;
        }
        if (this.lastAttemptAt != outboxMessage.lastAttemptAt) {
            return false;
        }
        if (this.nextAttemptAt != outboxMessage.nextAttemptAt) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sentAt, outboxMessage.sentAt)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.reportedState, outboxMessage.reportedState)) {
            return false;
        }
        return this.reportDropped == outboxMessage.reportDropped;
    }

    /**
     * Folds every field that equals compares into one running value, in the same order, with
     * factor 31, so equal messages hash alike. The inline steps show nullable fields adding 0 when
     * null. reportDropped is added last without a further multiply.
     */
    @Override
    public final int hashCode() {
        int result = HashUtil.hashLong(this.serverId, Long.hashCode(this.id) * 31, 31);
        result = HashUtil.hashString(this.recipient, result, 31);
        result = HashUtil.hashString(this.body, result, 31);
        String source = this.source;
        result = (result + (source == null ? 0 : source.hashCode())) * 31;
        Integer subscriptionId = this.subscriptionId;
        result = (result + (subscriptionId == null ? 0 : subscriptionId.hashCode())) * 31;
        result = HashUtil.hashString(this.state, result, 31);
        result = HashUtil.hashInt(this.attempts, result, 31);
        String errorCode = this.errorCode;
        result = (result + (errorCode == null ? 0 : errorCode.hashCode())) * 31;
        String lastError = this.lastError;
        result = (result + (lastError == null ? 0 : lastError.hashCode())) * 31;
        result = HashUtil.hashInt(this.partsTotal, result, 31);
        result = HashUtil.hashInt(this.partsSent, result, 31);
        result = HashUtil.hashInt(this.partsDelivered, result, 31);
        result = HashUtil.hashLong(this.sentMask, result, 31);
        result = HashUtil.hashLong(this.deliveredMask, result, 31);
        result = HashUtil.hashLong(this.createdAt, result, 31);
        result = HashUtil.hashLong(this.updatedAt, result, 31);
        result = HashUtil.hashLong(this.lastAttemptAt, result, 31);
        result = HashUtil.hashLong(this.nextAttemptAt, result, 31);
        Long sentAt = this.sentAt;
        result = (result + (sentAt == null ? 0 : sentAt.hashCode())) * 31;
        String reportedState = this.reportedState;
        result = (result + (reportedState == null ? 0 : reportedState.hashCode())) * 31;
        return Boolean.hashCode(this.reportDropped) + result;
    }

    /**
     * Lists every field by name, in declaration order.
     */
    @Override
    public final String toString() {
        return "OutboxMessage(id=" + this.id + ", serverId=" + this.serverId + ", recipient=" + this.recipient + ", body=" + this.body + ", source=" + this.source + ", subscriptionId=" + this.subscriptionId + ", state=" + this.state + ", attempts=" + this.attempts + ", errorCode=" + this.errorCode + ", lastError=" + this.lastError + ", partsTotal=" + this.partsTotal + ", partsSent=" + this.partsSent + ", partsDelivered=" + this.partsDelivered + ", sentMask=" + this.sentMask + ", deliveredMask=" + this.deliveredMask + ", createdAt=" + this.createdAt + ", updatedAt=" + this.updatedAt + ", lastAttemptAt=" + this.lastAttemptAt + ", nextAttemptAt=" + this.nextAttemptAt + ", sentAt=" + this.sentAt + ", reportedState=" + this.reportedState + ", reportDropped=" + this.reportDropped + ")";
    }
}
