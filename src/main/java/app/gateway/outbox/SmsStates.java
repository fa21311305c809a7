package app.gateway.outbox;

/**
 * The outbox row states and their order: received, then sending, then sent, then delivered or
 * failed. sent, delivered and failed are terminal.
 */
public final class SmsStates {

  private SmsStates() {
  }

  /** True for sent, delivered and failed, the same set the purge query deletes from. */
  public static boolean isTerminal(final String state) {
    return "sent".equals(state) || "delivered".equals(state) || "failed".equals(state);
  }

  /**
   * True when reported is set and has reached target, that is, a report of target is already
   * recorded. delivered and failed share the last rank.
   */
  public static boolean isAtLeast(final String target, final String reported) {
    return reported != null && rank(reported) >= rank(target);
  }

  /**
   * Marks the row failed with the given code and message, the same change as a failed delivery
   * report: the body is cleared, and the other fields are kept.
   */
  public static OutboxMessage markFailed(final OutboxMessage row, final String code,
      final String message, final long now) {
    return OutboxMessage.copy(row, 0L, null, "failed", 0, code, message, 0, 0, 0, 0L, 0L, now, 0L,
        0L, null, null, 4127927);
  }

  private static int rank(final String state) {
    if (state == null) {
      return -1;
    }
    switch (state) {
      case "received":
        return 0;
      case "sending":
        return 1;
      case "sent":
        return 2;
      case "delivered":
      case "failed":
        return 3;
      default:
        return -1;
    }
  }
}
