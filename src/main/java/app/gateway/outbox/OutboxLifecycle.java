package app.gateway.outbox;

/** Lifecycle hooks of the outbox database holder. */
public interface OutboxLifecycle {

  /**
   * OutboxDatabaseHolder implements both of these hooks as no-ops.
   */
  public abstract void acquire();

  public abstract void release();
}
