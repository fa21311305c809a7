/*
 * Error variant of DeviceGateway holding a required code, an optional retry delay in seconds and a
 * stop flag, all final, with equals, hashCode and toString covering all three fields.
 */
package app.gateway.outbox;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorOutcome extends DeviceGateway {

    public final String code;

    public final Long retryAfterSeconds;

    public final boolean stop;

    public ErrorOutcome(int mask, Long retryAfterSeconds, String code) {
        Intrinsics.checkNotNullParameter(code, "code");

        // Bit 2 of mask throws away the passed delay, so mask 2 with 60L stores null.
        if ((mask & 2) != 0) {
            retryAfterSeconds = null;
        }

        // stop is true unless bit 4 is set, so mask 6 yields a null delay and stop false.
        boolean stop = (mask & 4) == 0;

        this.code = code;
        this.retryAfterSeconds = retryAfterSeconds;
        this.stop = stop;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof ErrorOutcome)) {
            return false;
        }

        ErrorOutcome rhs = (ErrorOutcome) other;

        return Intrinsics.areEqual(code, rhs.code)
            && Intrinsics.areEqual(retryAfterSeconds, rhs.retryAfterSeconds)
            && stop == rhs.stop;
    }

    @Override
    public final int hashCode() {
        int result = code.hashCode();

        // A null delay contributes 0 to the hash.
        result = result * 31
            + (retryAfterSeconds == null ? 0 : retryAfterSeconds.hashCode());

        return result * 31 + Boolean.hashCode(stop);
    }

    @Override
    public final String toString() {
        return "Error(code=" + code + ", retryAfterSeconds=" + retryAfterSeconds + ", stop=" + stop + ")";
    }
}
