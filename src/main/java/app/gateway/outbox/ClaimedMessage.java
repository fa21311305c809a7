/*
 * Holds one claimed message as a value object: server id, recipient, body and source. Equality,
 * hashing and the text form all use these four fields.
 */
package app.gateway.outbox;

import kotlin.jvm.internal.Intrinsics;

import unnamed.HashUtil;

/** One message as decoded from a claim response. */
public final class ClaimedMessage {

  public final long serverId;
  public final String recipient;
  public final String body;
  public final String source;

  /**
   * Only recipient is checked; body and source may be null.
   */
  public ClaimedMessage(final long serverId, final String recipient,
      final String body, final String source) {
    // A null recipient throws here, before any field is set.
    Intrinsics.checkNotNullParameter(
        recipient,
        "recipient"
    );
    this.serverId = serverId;
    this.recipient = recipient;
    this.body = body;
    this.source = source;
  }

  @Override
  public final boolean equals(final Object other) {
    // All four fields must match, and Intrinsics.areEqual treats two nulls as equal.
    if (this == other) {
      return true;
    } else if (!(other instanceof ClaimedMessage)) {
      return false;
    } else {
      final ClaimedMessage that = (ClaimedMessage) other;
      if (serverId != that.serverId) {
        return false;
      } else if (!Intrinsics.areEqual(recipient, that.recipient)) {
        return false;
      } else if (!Intrinsics.areEqual(body, that.body)) {
        return false;
      } else {
        if (!Intrinsics.areEqual(source, that.source)) {
          return false;
        }

        return true;
      }
    }
  }

  @Override
  public final int hashCode() {
    // The id hash is multiplied by 31 and then carried through the string hashes in turn, so the
    // field order affects the result.
    final int idHash = Long.hashCode(serverId) * 31;
    int result = HashUtil.hashString(recipient, idHash, 31);
    result = HashUtil.hashString(body, result, 31);
    // A null source adds 0.
    final int sourceHash = source == null ? 0 : source.hashCode();
    return result + sourceHash;
  }

  @Override
  public final String toString() {
    return new StringBuilder()
        .append("ClaimedMessage(serverId=")
        .append(serverId)
        .append(", recipient=")
        .append(recipient)
        .append(", body=")
        .append(body)
        .append(", source=")
        .append(source)
        .append(")")
        .toString();
  }
}
