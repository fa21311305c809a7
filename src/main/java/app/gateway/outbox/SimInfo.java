package app.gateway.outbox;

import kotlin.jvm.internal.Intrinsics;

/**
 * One active SIM as reported in the heartbeat and registration sim_info: slot index, carrier name
 * and the user's own label. Carrier and label may be null.
 */
public final class SimInfo {

  public final int slot;
  public final String carrier;
  public final String displayName;

  public SimInfo(final int slot, final String carrier, final String displayName) {
    this.slot = slot;
    this.carrier = carrier;
    this.displayName = displayName;
  }

  @Override
  public final boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SimInfo)) {
      return false;
    }
    final SimInfo that = (SimInfo) other;
    return slot == that.slot
        && Intrinsics.areEqual(carrier, that.carrier)
        && Intrinsics.areEqual(displayName, that.displayName);
  }

  @Override
  public final int hashCode() {
    int result = Integer.hashCode(slot) * 31;
    result = (result + (carrier == null ? 0 : carrier.hashCode())) * 31;
    return result + (displayName == null ? 0 : displayName.hashCode());
  }

  @Override
  public final String toString() {
    return "SimInfo(slot=" + slot + ", carrier=" + carrier + ", displayName=" + displayName + ")";
  }
}
