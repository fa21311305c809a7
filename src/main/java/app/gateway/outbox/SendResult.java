package app.gateway.outbox;

/** Outcome of a send cycle. */
public enum SendResult {
  OK,
  SKIPPED,
  NOT_SIGNED_IN,
  UNAUTHORIZED,
  OWNED_BY_OTHER_ACCOUNT,
  RATE_LIMITED,
  FAILED;
}
