/*
 * Names one send attempt of an outbox row by pairing the row id with the attempt number. Equality
 * and hashing use both, so refs for different attempts of the same row never compare equal.
 */
package app.gateway.outbox;

public final class OutboxRef {
    public final int attempt;

    public final long outboxId;

    public OutboxRef(long outboxId, int attempt) {
        this.outboxId = outboxId;
        this.attempt = attempt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OutboxRef)) {
            return false;
        }
        OutboxRef outboxRef = (OutboxRef) obj;
        if (this.outboxId != outboxRef.outboxId) {
            return false;
        }
        return this.attempt == outboxRef.attempt;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the id's hash plus the attempt's hash. Example: id 5 with attempt 2
        // gives 155 + 2 = 157.
        return Integer.hashCode(this.attempt) + (Long.hashCode(this.outboxId) * 31);
    }

    @Override
    public final String toString() {
        return "OutboxRef(outboxId=" + this.outboxId + ", attempt=" + this.attempt + ")";
    }
}
