/*
 * Success variant of DeviceGateway carrying two final ints, count and claimed, with value-based
 * equals, hashCode and toString.
 */
package app.gateway.outbox;

public final class OkOutcome extends DeviceGateway {

    public final int count;

    public final int claimed;

    public OkOutcome(int count, int claimed) {
        this.count = count;
        this.claimed = claimed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof OkOutcome)) {
            return false;
        }

        OkOutcome rhs = (OkOutcome) other;

        return count == rhs.count && claimed == rhs.claimed;
    }

    @Override
    public final int hashCode() {
        // The result equals count * 31 + claimed, so (1, 0) and (0, 31) share hash 31, while
        // equals still tells them apart.
        return Integer.hashCode(count) * 31 + Integer.hashCode(claimed);
    }

    @Override
    public final String toString() {
        return "Ok(count=" + count + ", claimed=" + claimed + ")";
    }
}
