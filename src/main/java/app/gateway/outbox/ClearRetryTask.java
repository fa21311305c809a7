/*
 * Looks up the outbox row for serverId and saves a copy of it built by OutboxMessage.copy with the
 * arguments shown. When no row matches, nothing is written.
 */
package app.gateway.outbox;

import app.elrolio.app.gateway.OutboxDatabase;

public final class ClearRetryTask implements Runnable {
  public final OutboxDatabase database;

  public final long serverId;

  public ClearRetryTask(OutboxDatabase outboxDatabase, long serverId) {
    this.database = outboxDatabase;
    this.serverId = serverId;
  }

  @Override
  public final void run() {
    OutboxDatabase database = this.database;
    OutboxMessage message = database.outboxDao().findByServerId(this.serverId);
    // A missing row is not an error; the task just ends.
    if (message == null) {
      return;
    }
    database.outboxDao().save(
      OutboxMessage.copy(message, 0L, null, null, 0, null, null, 0, 0, 0, 0L, 0L, 0L, 0L, 0L, null, null, 2097151));
  }
}
