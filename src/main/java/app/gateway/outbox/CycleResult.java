/*
 * Records the result of one send cycle: how many messages were fetched and sent, an optional skip
 * reason or error, an optional retry delay, and two flags. The constructor takes a bitmask that
 * puts defaults in place of the arguments it selects. Equality and hashing cover all seven fields.
 */
package app.gateway.outbox;

import kotlin.jvm.internal.Intrinsics;

import unnamed.HashUtil;

/** What a single send cycle accomplished. */
public final class CycleResult {

  /**
   * Number of messages fetched in the cycle; 0 when bit 1 of defaults is set.
   */
  public final int fetched;
  public final int sent;
  public final String skipped;
  public final String error;
  /**
   * Retry delay in seconds; null when no delay was given.
   */
  public final Long retryAfterSeconds;
  public final boolean stop;
  /**
   * False unless it was passed in and bit 0x40 of defaults is clear.
   */
  public final boolean batchFull;

  /** Each set bit of [defaults] replaces the matching argument with its default value. */
  public CycleResult(final int fetched, final int sent, final String skipped,
      final String error, final Long retryAfterSeconds,
      final boolean stop, final boolean batchFull, final int defaults) {
    // Bit values go in argument order: 1 fetched, 2 sent, 4 skipped, 8 error, 0x10
    // retryAfterSeconds, 0x20 stop, 0x40 batchFull. For example, defaults = 0x14 makes skipped and
    // retryAfterSeconds null whatever was passed, and the other fields keep their arguments.
    this.fetched = (defaults & 1) != 0 ? 0 : fetched;
    this.sent = (defaults & 2) != 0 ? 0 : sent;
    this.skipped = (defaults & 4) != 0 ? null : skipped;
    this.error = (defaults & 8) != 0 ? null : error;
    this.retryAfterSeconds = (defaults & 0x10) != 0 ? null : retryAfterSeconds;
    this.stop = (defaults & 0x20) != 0 ? false : stop;
    this.batchFull = (defaults & 0x40) != 0 ? false : batchFull;
  }

  @Override
  public final String toString() {
    return new StringBuilder()
        .append("CycleResult(fetched=")
        .append(fetched)
        .append(", sent=")
        .append(sent)
        .append(", skipped=")
        .append(skipped)
        .append(", error=")
        .append(error)
        .append(", retryAfterSeconds=")
        .append(retryAfterSeconds)
        .append(", stop=")
        .append(stop)
        .append(", batchFull=")
        .append(batchFull)
        .append(")")
        .toString();
  }

  @Override
  public final int hashCode() {
    // Each field is added to the running total, which is then multiplied by 31. A null field adds
    // 0.
    final int fetchedHash = Integer.hashCode(fetched) * 31;
    int result = HashUtil.hashInt(sent, fetchedHash, 31);
    int hashValue = skipped == null ? 0 : skipped.hashCode();
    result = (result + hashValue) * 31;
    hashValue = error == null ? 0 : error.hashCode();
    result = (result + hashValue) * 31;
    hashValue = retryAfterSeconds == null ? 0 : retryAfterSeconds.hashCode();
    result = (result + hashValue) * 31;
    result = (Boolean.hashCode(stop) + result) * 31;
    // batchFull is added last, without a final multiply.
    return Boolean.hashCode(batchFull) + result;
  }

  @Override
  public final boolean equals(final Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof CycleResult)) {
      return false;
    } else {
      final CycleResult that = (CycleResult) other;
      // Fields are compared in declaration order, and the method returns false at the first one
      // that differs.
      if (fetched != that.fetched) {
        return false;
      } else if (sent != that.sent) {
        return false;
      } else if (!Intrinsics.areEqual(skipped, that.skipped)) {
        return false;
      } else if (!Intrinsics.areEqual(error, that.error)) {
        return false;
      } else if (!Intrinsics.areEqual(
          retryAfterSeconds,
          that.retryAfterSeconds
      )) {
        return false;
      } else if (stop != that.stop) {
        return false;
      } else {
        if (batchFull != that.batchFull) {
          return false;
        }

        return true;
      }
    }
  }
}
