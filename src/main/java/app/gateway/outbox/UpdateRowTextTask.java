package app.gateway.outbox;

import app.elrolio.app.gateway.OutboxDatabase;

public final class UpdateRowTextTask implements Runnable {
  public final OutboxDatabase database;

  public final long serverId;

  public final String reportedState;

  public UpdateRowTextTask(OutboxDatabase outboxDatabase, long serverId, String reportedState) {
    this.database = outboxDatabase;
    this.serverId = serverId;
    this.reportedState = reportedState;
  }

  @Override
  public final void run() {
    OutboxDatabase database = this.database;
    OutboxMessage message = database.outboxDao().findByServerId(this.serverId);
    // A row deleted since the task was queued is skipped.
    if (message == null) {
      return;
    }
    // Nothing is written when isAtLeast holds for this state against the stored reportedState.
    if (SmsStates.isAtLeast(this.reportedState, message.reportedState)) {
      return;
    }
    // Only a copy of the row as read above, carrying this.reportedState, is written.
    database.outboxDao().save(
        OutboxMessage.copy(message, 0L, null, null, 0, null, null, 0, 0, 0, 0L, 0L, 0L, 0L, 0L, null, this.reportedState, 3145727));
  }
}
