package app.gateway.outbox;

import androidx.room.util.DBUtil;

import app.elrolio.app.gateway.OutboxDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Ref;

/**
 * Stores claimed messages as received rows. A message whose row already
 * exists counts as a duplicate; if that row is finished and its report was not
 * dropped, it gets a new update time and is collected in [restamped].
 */
public final class ClaimedMessageInsertTask implements Runnable {

  public final OutboxDatabase database;
  public final ArrayList messages;
  public final long timestamp;
  public final Ref.IntRef duplicateCount;
  public final ArrayList restamped;
  public final Ref.IntRef insertedCount;

  public ClaimedMessageInsertTask(
      final OutboxDatabase database,
      final ArrayList messages,
      final long timestamp,
      final Ref.IntRef duplicateCount,
      final ArrayList restamped,
      final Ref.IntRef insertedCount
  ) {
    this.database = database;
    this.messages = messages;
    this.timestamp = timestamp;
    this.duplicateCount = duplicateCount;
    this.restamped = restamped;
    this.insertedCount = insertedCount;
  }

  @Override
  public final void run() {
    final OutboxRepository dao = database.outboxDao();
    final Iterator iterator = messages.iterator();
    while (iterator.hasNext()) {
      final ClaimedMessage claimed = (ClaimedMessage) iterator.next();
      // id 0 leaves the id to the database. The row starts received with no attempts, and both its
      // created and updated times are the timestamp.
      final OutboxMessage fresh = new OutboxMessage(
          0L,
          claimed.serverId,
          claimed.recipient,
          claimed.body,
          claimed.source,
          null,
          "received",
          0,
          null,
          null,
          0,
          0,
          0,
          0L,
          0L,
          timestamp,
          timestamp,
          0L,
          0L,
          null,
          null,
          false
      );
      // -1 means the row already existed and nothing was inserted.
      final long rowId = ((Number) DBUtil.performBlocking(
          dao.database,
          false,
          true,
          new OutboxRowWriter(dao, fresh, 1)
      )).longValue();
      if (rowId != -1L) {
        insertedCount.element++;
      } else {
        // A duplicate is counted even when the lookup then finds no row, so inserted plus
        // duplicates always equals the number of messages.
        duplicateCount.element++;
        final OutboxMessage existing = dao.findByServerId(claimed.serverId);
        if (existing != null) {
          // Only finished rows whose report was not dropped are restamped, and rows still in
          // progress are left alone. The update time changes and reportedState is cleared, so the
          // report is sent and recorded again.
          if (SmsStates.isTerminal(existing.state) && !existing.reportDropped) {
            final OutboxMessage marked = OutboxMessage.copy(
                existing,
                0L,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                0,
                0L,
                0L,
                timestamp,
                0L,
                0L,
                null,
                null,
                3080191
            );
            dao.save(marked);
            // The list collects the version that was saved.
            restamped.add(marked);
          }
        }
      }
    }
  }
}
