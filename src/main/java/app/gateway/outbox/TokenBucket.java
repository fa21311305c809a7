package app.gateway.outbox;

/**
 * The send rate limit shared by the process: up to maxTokens sends at once, then one more every
 * refillIntervalMs. GatewaySender.reloadRateLimit changes the fields while holding this object's
 * lock, and reserveDelay takes the same lock.
 */
public final class TokenBucket {

  public long refillIntervalMs = 2000L;
  public int maxTokens = 1;
  public double tokens = 1.0;
  /** Monotonic time in ms (System.nanoTime based) of the last refill. */
  public long lastRefillAt = System.nanoTime() / 1000000L;

  /**
   * Refills the tokens earned since the last call (never above maxTokens), then takes one. Returns
   * 0 when a token was available, else the ms to wait until the taken token has been earned. The
   * token stays taken, so calls made during the wait queue up behind it.
   */
  public synchronized long reserveDelay() {
    final long now = System.nanoTime() / 1000000L;
    final long interval = Math.max(1L, refillIntervalMs);
    final long elapsed = now - lastRefillAt;
    if (elapsed > 0) {
      tokens = Math.min((double) maxTokens, tokens + (double) elapsed / interval);
    }
    lastRefillAt = now;
    tokens -= 1.0;
    if (tokens >= 0) {
      return 0L;
    }
    return (long) Math.ceil(-tokens * interval);
  }
}
