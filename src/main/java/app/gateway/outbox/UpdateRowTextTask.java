package app.gateway.outbox;

import app.elrolio.app.gateway.OutboxDatabase;

public final class UpdateRowTextTask implements Runnable {
  public final OutboxDatabase database;

  public final long id;

  public final String text;

  public UpdateRowTextTask(OutboxDatabase outboxDatabase, long id, String str) {
    this.database = outboxDatabase;
    this.id = id;
    this.text = str;
  }

  @Override
  public final void run() {
    OutboxDatabase database = this.database;
    OutboxMessage message = database.outboxDao().findById(this.id);
    // A row deleted since the task was queued is skipped.
    if (message == null) {
      return;
    }
    // Nothing is written when isAtLeast holds for this text against the stored reportedState.
    if (SmsStates.isAtLeast(this.text, message.reportedState)) {
      return;
    }
    // Only a copy of the row as read above, carrying this.text, is written.
    database.outboxDao().save(
        OutboxMessage.copy(message, 0L, null, null, 0, null, null, 0, 0, 0, 0L, 0L, 0L, 0L, 0L, null, this.text, 3145727));
  }
}
