package app.gateway.outbox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The gateway status shown to the user, built by DeviceGateway.getStatusSnapshot. The Flutter
 * side gets it as toMap(), both as the getGatewayStatus reply and on the status stream.
 */
public final class GatewayStatusSnapshot {

  /** signed_out, paused, needs_attention, offline, sending or online. */
  public final String state;
  public final int queue;
  public final long lastCheckInAt;
  public final long lastSentAt;
  public final String lastError;
  public final List<String> issues;
  public final boolean paused;
  public final boolean enabled;
  public final boolean running;
  /** Null when no subscription was chosen. */
  public final Integer subscriptionId;

  public GatewayStatusSnapshot(final String state, final int queue, final long lastCheckInAt,
      final long lastSentAt, final String lastError, final List<String> issues,
      final boolean paused, final boolean enabled, final boolean running,
      final Integer subscriptionId) {
    this.state = state;
    this.queue = queue;
    this.lastCheckInAt = lastCheckInAt;
    this.lastSentAt = lastSentAt;
    this.lastError = lastError;
    this.issues = issues;
    this.paused = paused;
    this.enabled = enabled;
    this.running = running;
    this.subscriptionId = subscriptionId;
  }

  /** One entry per field, keyed by the field name; the issue list is copied. */
  public final Map<String, Object> toMap() {
    final Map<String, Object> map = new LinkedHashMap<>();
    map.put("state", state);
    map.put("queue", queue);
    map.put("lastCheckInAt", lastCheckInAt);
    map.put("lastSentAt", lastSentAt);
    map.put("lastError", lastError);
    map.put("issues", issues == null ? new ArrayList<String>() : new ArrayList<>(issues));
    map.put("paused", paused);
    map.put("enabled", enabled);
    map.put("running", running);
    map.put("subscriptionId", subscriptionId);
    return map;
  }
}
