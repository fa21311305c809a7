/*
 * Holds one device status report: device id, battery, charging, service and default-SMS flags,
 * queue size, app version, SIM list and the ids being sent. Equality, hashing and the text form
 * cover these fields, and the hash and text also include a fixed app flavor.
 */
package app.gateway.outbox;

import kotlin.jvm.internal.Intrinsics;

import unnamed.HashUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Device state reported to the backend: battery, charging, service and
 * default-SMS status, queue size, app version, SIMs and the ids of the
 * messages being sent.
 */
public final class Telemetry {

  public final String deviceId;
  /**
   * Null when the battery level is not known; it hashes to 0.
   */
  public final Integer battery;
  public final Boolean charging;
  public final boolean serviceRunning;
  public final boolean defaultSmsApp;
  public final int queueSize;
  public final String appVersion;
  /**
   * May be null; it then hashes to 0.
   */
  public final List sims;
  public final List sendingIds;

  public Telemetry(final String deviceId, final Integer battery, final Boolean charging,
      final boolean serviceRunning, final boolean defaultSmsApp, final int queueSize,
      final String appVersion, final ArrayList sims, final List sendingIds) {
    // Only sendingIds is checked, but equals and hashCode call methods on deviceId, so deviceId
    // must also be non-null.
    Intrinsics.checkNotNullParameter(
        sendingIds,
        "sendingIds"
    );
    this.deviceId = deviceId;
    this.battery = battery;
    this.charging = charging;
    this.serviceRunning = serviceRunning;
    this.defaultSmsApp = defaultSmsApp;
    this.queueSize = queueSize;
    this.appVersion = appVersion;
    this.sims = sims;
    this.sendingIds = sendingIds;
  }

  @Override
  public final boolean equals(final Object other) {
    if (this != other) {
      if (other instanceof Telemetry) {
        final Telemetry right = (Telemetry) other;
        // All nine fields must match; the flavor is not compared because it is the same for every
        // instance.
        if (deviceId.equals(right.deviceId) && Intrinsics.areEqual(battery, right.battery)
            && Intrinsics.areEqual(charging, right.charging)
            && serviceRunning == right.serviceRunning && defaultSmsApp == right.defaultSmsApp
            && queueSize == right.queueSize && Intrinsics.areEqual(appVersion, right.appVersion)
            && Intrinsics.areEqual(sims, right.sims) && Intrinsics.areEqual(
            sendingIds,
            right.sendingIds
        )) {
          return true;
        }
      }

      return false;
    }

    return true;
  }

  @Override
  public final int hashCode() {
    // Each step adds the next field's hash and multiplies by 31, so the order of fields affects
    // the result.
    int result = deviceId.hashCode() * 31;
    int hashValue = battery == null ? 0 : battery.hashCode();
    result = (result + hashValue) * 31;
    hashValue = charging == null ? 0 : charging.hashCode();
    result = (result + hashValue) * 31;
    result = (Boolean.hashCode(serviceRunning) + result) * 31;
    result = (Boolean.hashCode(defaultSmsApp) + result) * 31;
    result = HashUtil.hashInt(queueSize, result, 31);
    hashValue = appVersion == null ? 0 : appVersion.hashCode();
    // The app flavor is always "full".
    result = ((result + hashValue) * 31 + "full".hashCode()) * 31;
    final int hashValue2 = sims != null ? sims.hashCode() : 0;
    result = (result + hashValue2) * 31;
    // sendingIds is added last, without a final multiply.
    return sendingIds.hashCode() + result;
  }

  @Override
  public final String toString() {
    // The text includes appFlavor=full, though no field holds it.
    return new StringBuilder()
        .append("Telemetry(deviceId=")
        .append(deviceId)
        .append(", battery=")
        .append(battery)
        .append(", charging=")
        .append(charging)
        .append(", serviceRunning=")
        .append(serviceRunning)
        .append(", defaultSmsApp=")
        .append(defaultSmsApp)
        .append(", queueSize=")
        .append(queueSize)
        .append(", appVersion=")
        .append(appVersion)
        .append(", appFlavor=full, sims=")
        .append(sims)
        .append(", sendingIds=")
        .append(sendingIds)
        .append(")")
        .toString();
  }
}
