/*
 * Returns a transform that marks an outbox row failed with a given code and message, unless the
 * row now belongs to a different attempt.
 */
package app.gateway.outbox;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/** Marks a row failed unless it belongs to another attempt. */
public final class FailureTransform implements Function1 {

  public final OutboxRef owner;
  public final String errorCode;
  public final String errorMessage;

  public FailureTransform(final OutboxRef owner, final String errorCode,
      final String errorMessage) {
    this.owner = owner;
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  @Override
  public final Object invoke(final Object o) {
    final OutboxMessage row = (OutboxMessage) o;
    Intrinsics.checkNotNullParameter(
        row,
        "row"
    );
    // A row that was reopened since this attempt started comes back unchanged, so a late failure
    // cannot overwrite a newer attempt.
    if (row.attempts != owner.attempt) {
      return row;
    }

    final long now = System.currentTimeMillis();
    return SmsStates.markFailed(row, this.errorCode, this.errorMessage, now);
  }
}
