package app.gateway.outbox;

/** Whether a message may be sent, or why not. */
public enum SendDecision {
  /**
   * The only value that does not refuse the send.
   */
  ALLOW,
  NOT_A_PHONE_NUMBER,
  COOLDOWN,
  HOURLY_CAP;
}
