/*
 * Returns a transform that records one part's send result on a row, but only for the attempt that
 * sent it and only while the row is sending or sent. A sent part sets its bit in sentMask. When
 * all parts are sent, a sending row becomes sent and gets a sentAt time. A failed part of a
 * single-part message with no sent parts and attempts left goes back to received with a backoff
 * time. Any other failed part fails the row.
 */
package app.gateway.outbox;

import kotlin.jvm.functions.Function1;

import outbox.SimInfo;

import kotlin.jvm.internal.Intrinsics;

/**
 * Applies the send result of one message part: a sent part is recorded and the
 * row becomes sent once all parts are; otherwise the row is scheduled for a
 * retry or failed. Rows of another attempt are left unchanged.
 */
public final class OutboxRowTransform implements Function1 {

  public final OutboxRef owner;
  public final int partIndex;
  public final boolean partSent;
  /**
   * Null is treated as SimInfo.UNKNOWN.
   */
  public final SimInfo failure;
  /**
   * Retries stop once attempts reaches this value.
   */
  public final int maxAttempts;

  public OutboxRowTransform(final OutboxRef owner, final int partIndex, final boolean partSent,
      final SimInfo failure, final int maxAttempts) {
    this.owner = owner;
    this.partIndex = partIndex;
    this.partSent = partSent;
    this.failure = failure;
    this.maxAttempts = maxAttempts;
  }

  @Override
  public final Object invoke(final Object o) {
    final OutboxMessage row = (OutboxMessage) o;
    Intrinsics.checkNotNullParameter(
        row,
        "row"
    );
    final OutboxRef claim = owner;
    final long now = System.currentTimeMillis();
    final long sentMask = row.sentMask;
    final int partsTotal = row.partsTotal;
    final String state = row.state;
    // A result from an earlier attempt leaves the row as it is.
    if (claim.attempt != row.attempts) {
      return row;
    } else if (!Intrinsics.areEqual(state, "sending") && !Intrinsics.areEqual(state, "sent")) {
      return row;
    } else if (partSent) {
      final int index = partIndex;
      // Indices outside 0 to 62 add no bit. For example, with sentMask 0b01 and partIndex 1 the
      // mask becomes 0b11 and the sent count becomes 2, which finishes a two-part message.
      final boolean valid = index >= 0 && index < 63;
      final long bit = valid ? 1L << index : 0L;
      final long updatedMask = sentMask | bit;
      final int newSentParts = Long.bitCount(updatedMask);
      final boolean complete = newSentParts >= partsTotal;
      final OutboxMessage updated = OutboxMessage.copy(
          row,
          0L,
          null,
          null,
          0,
          null,
          null,
          0,
          newSentParts,
          0,
          updatedMask,
          0L,
          now,
          0L,
          0L,
          null,
          null,
          4118527
      );
      // Only a sending row moves to sent and gets sentAt = now. A row that is already sent just
      // takes the new mask and count.
      return complete && Intrinsics.areEqual(
          state,
          "sending"
      ) ? OutboxMessage.copy(
          updated,
          0L,
          null,
          "sent",
          0,
          null,
          null,
          0,
          0,
          0,
          0L,
          0L,
          0L,
          0L,
          0L,
          now,
          null,
          3669943
      ) : updated;
    } else if (Intrinsics.areEqual(state, "sent")) {
      return row;
    } else {
      final SimInfo info = failure == null ? SimInfo.UNKNOWN : failure;
      final String failureMessage = info.failureMessage;
      final String failureCode = info.failureCode;
      if (!Intrinsics.areEqual(state, "sending") && !Intrinsics.areEqual(state, "received")) {
        return row;
      } else if (info.retryable && partsTotal <= 1 && sentMask == 0L
          && row.attempts < maxAttempts) {
        // Backoff by attempt: 1 gives 30 s, 2 gives 120 s, and any other count gives 300 s. For
        // example, attempts 2 at now = 1,000,000 gives nextAttemptAt 1,120,000.
        final long delayMs = switch (row.attempts) {
          case 1 -> 30_000L;
          case 2 -> 120_000L;
          default -> 300_000L;
        };
        // Returns to received and keeps the failure code and message, so the row can be claimed
        // again after nextAttemptAt.
        return OutboxMessage.copy(
            row,
            0L,
            null,
            "received",
            0,
            failureCode,
            failureMessage,
            0,
            0,
            0,
            0L,
            0L,
            now,
            0L,
            now + delayMs,
            null,
            null,
            3865791
        );
      } else {
        return SmsStates.markFailed(row, failureCode, failureMessage, now);
      }
    }
  }
}
