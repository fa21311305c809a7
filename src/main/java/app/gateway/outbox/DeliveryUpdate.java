/*
 * Builds the row transforms that a blocking row update applies, and the kind field decides which
 * of two actions invoke takes. Kind 0 records a delivery report for one part, but only if the row
 * still belongs to the attempt that sent it and is sending or sent. When every part is reported
 * delivered the row becomes delivered, and a report of non-delivery marks it failed. Kind 1 moves
 * a received row to sending with one more attempt, and writes the new attempt number, or null,
 * into a shared reference for the caller.
 */
package app.gateway.outbox;

import app.send.tracker.SendStatus;

import kotlin.jvm.functions.Function1;

import java.io.Serializable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Either applies a delivery report to one part of a message of the owning
 * attempt, or reopens a received row for another sending attempt.
 */
public final class DeliveryUpdate implements Function1 {

  /**
   * kind 0 comes from the (owner, index, status) constructor and handles a delivery report. kind 1
   * reopens a row. extra and extraCallback hold different types per kind, so the casts in invoke
   * rely on kind matching the constructor that set it.
   */
  public final int kind;
  /**
   * For kind 0, the index of the reported part. For kind 1, the number of parts to send.
   */
  public final int slot;
  public final Object extra;
  public final Serializable extraCallback;

  /**
   * Kind 1 constructor: reopens a received row for another attempt.
   */
  public DeliveryUpdate(
      final int partCount,
      final Integer subscriptionId,
      final Ref.ObjectRef<Integer> reopenedAttempts
  ) {
    this.kind = 1;
    this.slot = partCount;
    this.extra = subscriptionId;
    this.extraCallback = reopenedAttempts;
  }

  @Override
  public final Object invoke(final Object o) {
    final int kind = this.kind;
    final Serializable extraCallback = this.extraCallback;
    final Object extra = this.extra;
    final int slot = this.slot;
    switch (kind) {
      case 0 -> {
        final OutboxRef claim = (OutboxRef) extra;
        final SendStatus status = (SendStatus) extraCallback;
        final OutboxMessage row = (OutboxMessage) o;
        Intrinsics.checkNotNullParameter(
            row,
            "row"
        );
        final long now = System.currentTimeMillis();
        final String state = row.state;
        // A report from an earlier attempt is ignored, so late reports cannot change a row that
        // has since been resent.
        if (claim.attempt != row.attempts) {
          return row;
        } else if (!Intrinsics.areEqual(state, "sending") && !Intrinsics.areEqual(state, "sent")) {
          return row;
        } else {
          // Ordinal 0 leaves the row as it is, ordinal 1 counts a delivered part, and ordinal 2
          // fails the row.
          return switch (status.ordinal()) {
            case 0 -> row;
            case 1 -> {
              // Indices outside 0 to 62 add no bit, so the count does not grow. For example, with
              // deliveredMask 0b001 and slot 2 the mask becomes 0b101 and the count becomes 2.
              final long bit = slot >= 0 && slot < 63 ? 1L << slot : 0L;
              final long updatedMask = row.deliveredMask | bit;
              final int count = Long.bitCount(updatedMask);
              final OutboxMessage progressed = OutboxMessage.copy(
                  row,
                  0L,
                  null,
                  null,
                  0,
                  null,
                  null,
                  0,
                  0,
                  count,
                  0L,
                  updatedMask,
                  now,
                  0L,
                  0L,
                  null,
                  null,
                  4108287
              );
              // Because the count comes from distinct mask bits, a repeated report for the same
              // part cannot finish the message early.
              if (count >= row.partsTotal) {
                final Long sentAt = row.sentAt;
                // The delivered copy keeps the row's sentAt, or uses now if the row has none.
                yield OutboxMessage.copy(
                    progressed,
                    0L,
                    null,
                    "delivered",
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
                    sentAt != null ? sentAt.longValue() : now,
                    null,
                    3669943
                );
              }
              yield progressed;
            }
            // A non-delivery report fails the whole row with the code not_delivered, whichever
            // part it was for.
            case 2 -> OutboxMessage.copy(
                row,
                0L,
                null,
                "failed",
                0,
                "not_delivered",
                "The network reported that the message was not delivered",
                0,
                0,
                0,
                0L,
                0L,
                now,
                0L,
                0L,
                null,
                null,
                4127927
            );
            // Any other status ordinal throws.
            default -> throw new NoWhenBranchMatchedException();
          };
        }
      }
      // Kind 1 only reopens rows in state received; a row in any other state is returned as it is.
      default -> {
        final Integer subscriptionId = (Integer) extra;
        final Ref.ObjectRef reopenedAttempts = (Ref.ObjectRef) extraCallback;
        final OutboxMessage row = (OutboxMessage) o;
        Intrinsics.checkNotNullParameter(
            row,
            "row"
        );
        final long now2 = System.currentTimeMillis();
        // The row gets the given subscription, attempts + 1, and at least one part, so a slot of 0
        // becomes 1. Sent and delivered counts and masks are reset, and the update and attempt
        // times are set to now.
        final OutboxMessage reopened = Intrinsics.areEqual(row.state, "received")
            ? OutboxMessage.copy(
                row,
                0L,
                subscriptionId,
                "sending",
                row.attempts + 1,
                null,
                null,
                slot < 1 ? 1 : slot,
                0,
                0,
                0L,
                0L,
                now2,
                now2,
                0L,
                null,
                null,
                3965727
            )
            : null;
        // Set to null when nothing was reopened, so the caller can tell which case happened and
        // which attempt number the sends must carry.
        reopenedAttempts.element = reopened != null ? Integer.valueOf(reopened.attempts) : null;
        return reopened != null ? reopened : row;
      }
    }
  }

  /**
   * Kind 0 constructor: applies one delivery report for part index, checked against owner's
   * attempt.
   */
  public DeliveryUpdate(
      final OutboxRef owner, final int index, final SendStatus status
  ) {
    this.kind = 0;
    this.extra = owner;
    this.slot = index;
    this.extraCallback = status;
  }
}
