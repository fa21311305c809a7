/*
 * Per-message record of a multipart send: which part indexes were sent and delivered, the two
 * failure flags, an error code and a creation time. The markers build new copies through
 * copy$default. getState condenses sending into a PartState, and SendTracker stores the record as
 * JSON per message.
 */
package app.send.tracker;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import unnamed.HashUtil;

public final class SendAggregate {
    public final long createdAt;
    public final Set<Integer> deliveredParts;
    /**
     * Set by a FAILED delivery report; getState ignores it, because delivery status is derived by
     * the callers from this flag and deliveredParts.
     */
    public final boolean deliveryFailed;
    public final int errorCode;
    public final int partCount;
    /**
     * Part indexes reported sent; because it is a set, a repeated report counts once.
     */
    public final Set<Integer> sentParts;
    public final boolean sendFailed;

    public SendAggregate(int partCount, Set<Integer> sentParts, boolean sendFailed, int errorCode, Set<Integer> deliveredParts, boolean deliveryFailed, long createdAt) {
        Intrinsics.checkNotNullParameter(sentParts, "sentParts");
        Intrinsics.checkNotNullParameter(deliveredParts, "deliveredParts");
        this.partCount = partCount;
        this.sentParts = sentParts;
        this.sendFailed = sendFailed;
        this.errorCode = errorCode;
        this.deliveredParts = deliveredParts;
        this.deliveryFailed = deliveryFailed;
        this.createdAt = createdAt;
    }

    // A set bit in mask keeps the current value; a clear bit takes the given value, or true for the failure flags.
    public static SendAggregate copy$default(SendAggregate sendAggregate, LinkedHashSet sentParts, int errorCode, LinkedHashSet deliveredParts, int mask) {
        // partCount and createdAt are always carried over, since no mask bit covers them.
        int partCount = sendAggregate.partCount;
        Set sentParts2 = (mask & 2) != 0 ? sendAggregate.sentParts : sentParts;
        boolean sendFailed = (mask & 4) != 0 ? sendAggregate.sendFailed : true;
        int errorCode2 = (mask & 8) != 0 ? sendAggregate.errorCode : errorCode;
        Set deliveredParts2 = (mask & 16) != 0 ? sendAggregate.deliveredParts : deliveredParts;
        boolean deliveryFailed = (mask & 32) != 0 ? sendAggregate.deliveryFailed : true;
        long createdAt = sendAggregate.createdAt;
        sendAggregate.getClass();
        // A clear bit paired with a null set argument fails here, so callers pass null only for
        // sets whose bit is set.
        Intrinsics.checkNotNullParameter(sentParts2, "sentParts");
        Intrinsics.checkNotNullParameter(deliveredParts2, "deliveredParts");
        return new SendAggregate(partCount, sentParts2, sendFailed, errorCode2, deliveredParts2, deliveryFailed, createdAt);
    }

    /**
     * Failure takes precedence over counts. With partCount 2, sentParts {0} gives OUTBOX and {0,
     * 1} gives SENT; partCount 0 gives SENT with no parts at all.
     */
    public final PartState getState() {
        if (this.sendFailed) {
            return PartState.FAILED;
        }
        return this.sentParts.size() >= this.partCount ? PartState.SENT : PartState.OUTBOX;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SendAggregate)) {
            return false;
        }
        SendAggregate sendAggregate = (SendAggregate) obj;
        // Compares all seven fields, the sets by content, so two records holding the same parts in
        // a different insertion order are equal.
        return this.partCount == sendAggregate.partCount && Intrinsics.areEqual(this.sentParts, sendAggregate.sentParts) && this.sendFailed == sendAggregate.sendFailed && this.errorCode == sendAggregate.errorCode && Intrinsics.areEqual(this.deliveredParts, sendAggregate.deliveredParts) && this.deliveryFailed == sendAggregate.deliveryFailed && this.createdAt == sendAggregate.createdAt;
    }

    public final int hashCode() {
        // Folds all seven fields with factor 31, covering each field that equals compares.
        int hash = Integer.hashCode(this.partCount) * 31;
        hash = (this.sentParts.hashCode() + hash) * 31;
        hash = (Boolean.hashCode(this.sendFailed) + hash) * 31;
        hash = HashUtil.hashInt(this.errorCode, hash, 31);
        hash = (this.deliveredParts.hashCode() + hash) * 31;
        hash = (Boolean.hashCode(this.deliveryFailed) + hash) * 31;
        return Long.hashCode(this.createdAt) + hash;
    }

    public final String toString() {
        return "SendAggregate(parts=" + this.partCount + ", sentParts=" + this.sentParts + ", sendFailed=" + this.sendFailed + ", errorCode=" + this.errorCode + ", deliveredParts=" + this.deliveredParts + ", deliveryFailed=" + this.deliveryFailed + ", createdAt=" + this.createdAt + ")";
    }
}
