package app.gateway.outbox;

import android.content.Context;

import androidx.room.Room;

import app.elrolio.app.gateway.OutboxDatabase;
import app.elrolio.sqlite.Statement;

import kotlin.jvm.internal.Intrinsics;

/**
 * Creates the one shared outbox database and binds outbox rows to insert and
 * update statements.
 */
public final class OutboxDatabaseHolder implements OutboxLifecycle {

  /**
   * Single shared holder. The database itself is cached in OutboxDatabase.instance, not in this
   * object.
   */
  public static final OutboxDatabaseHolder INSTANCE = new OutboxDatabaseHolder();

  /** Binds all columns of a row, in column order, for an insert. */
  public static void bindInsert(final Statement statement, final Object entity) {
    // entity must be an OutboxMessage, or this cast throws before any binding.
    final OutboxMessage row = (OutboxMessage) entity;
    Intrinsics.checkNotNullParameter(statement, "statement");
    // bindLong takes the value first and the index second, while bindText and bindNull take the
    // index first. Indices 1 to 22 follow the column order of the insert statement.
    statement.bindLong(row.id, 1);
    statement.bindLong(row.serverId, 2);
    statement.bindText(3, row.recipient);
    statement.bindText(4, row.body);
    final String source = row.source;
    // Nullable columns get an explicit bindNull, never a null text value.
    if (source == null) {
      statement.bindNull(5);
    } else {
      statement.bindText(5, source);
    }
    final Integer subscriptionId = row.subscriptionId;
    if (subscriptionId == null) {
      statement.bindNull(6);
    } else {
      // Stored as an integer column.
      statement.bindLong(subscriptionId.intValue(), 6);
    }
    statement.bindText(7, row.state);
    statement.bindLong(row.attempts, 8);
    final String errorCode = row.errorCode;
    if (errorCode == null) {
      statement.bindNull(9);
    } else {
      statement.bindText(9, errorCode);
    }
    final String errorMessage = row.errorMessage;
    if (errorMessage == null) {
      statement.bindNull(10);
    } else {
      statement.bindText(10, errorMessage);
    }
    statement.bindLong(row.partsTotal, 11);
    statement.bindLong(row.sentParts, 12);
    statement.bindLong(row.deliveredParts, 13);
    statement.bindLong(row.sentMask, 14);
    statement.bindLong(row.deliveredMask, 15);
    statement.bindLong(row.createdAt, 16);
    statement.bindLong(row.updatedAt, 17);
    statement.bindLong(row.sendingStartedAt, 18);
    statement.bindLong(row.nextAttemptAt, 19);
    final Long sentAt = row.sentAt;
    if (sentAt == null) {
      statement.bindNull(20);
    } else {
      statement.bindLong(sentAt, 20);
    }
    final String detail = row.detail;
    if (detail == null) {
      statement.bindNull(21);
    } else {
      statement.bindText(21, detail);
    }
    // The boolean is stored as 1 or 0.
    statement.bindLong((long) (row.reportDropped ? 1 : 0), 22);
  }

  /** Binds all columns of a row for an update, then its id for the where clause. */
  public static void bindUpdate(final Statement statement, final Object entity) {
    final OutboxMessage row = (OutboxMessage) entity;
    Intrinsics.checkNotNullParameter(statement, "statement");
    Intrinsics.checkNotNullParameter(row, "entity");
    final long id = row.id;
    statement.bindLong(id, 1);
    statement.bindLong(row.serverId, 2);
    statement.bindText(3, row.recipient);
    statement.bindText(4, row.body);
    final String source = row.source;
    if (source == null) {
      statement.bindNull(5);
    } else {
      statement.bindText(5, source);
    }
    final Integer subscriptionId = row.subscriptionId;
    if (subscriptionId == null) {
      statement.bindNull(6);
    } else {
      statement.bindLong(subscriptionId.intValue(), 6);
    }
    statement.bindText(7, row.state);
    statement.bindLong(row.attempts, 8);
    final String errorCode = row.errorCode;
    if (errorCode == null) {
      statement.bindNull(9);
    } else {
      statement.bindText(9, errorCode);
    }
    final String errorMessage = row.errorMessage;
    if (errorMessage == null) {
      statement.bindNull(10);
    } else {
      statement.bindText(10, errorMessage);
    }
    statement.bindLong(row.partsTotal, 11);
    statement.bindLong(row.sentParts, 12);
    statement.bindLong(row.deliveredParts, 13);
    statement.bindLong(row.sentMask, 14);
    statement.bindLong(row.deliveredMask, 15);
    statement.bindLong(row.createdAt, 16);
    statement.bindLong(row.updatedAt, 17);
    statement.bindLong(row.sendingStartedAt, 18);
    statement.bindLong(row.nextAttemptAt, 19);
    final Long sentAt = row.sentAt;
    if (sentAt == null) {
      statement.bindNull(20);
    } else {
      statement.bindLong(sentAt, 20);
    }
    final String detail = row.detail;
    if (detail == null) {
      statement.bindNull(21);
    } else {
      statement.bindText(21, detail);
    }
    statement.bindLong((long) (row.reportDropped ? 1 : 0), 22);
    // The id is bound a second time, one past the 22 columns, to select the row being updated.
    statement.bindLong(id, 23);
  }

  /**
   * The first read without the lock is the fast path. The read is repeated inside the lock, so two
   * racing threads cannot both build a database.
   */
  public OutboxDatabase database(final Context context) {
    Intrinsics.checkNotNullParameter(
        context,
        ((String) "context")
    );
    final OutboxDatabase result = OutboxDatabase.instance;
    if (result == null) {
      OutboxDatabase created;
      synchronized (this) {
        created = OutboxDatabase.instance;
        if (created == null) {
          // Uses the application context so the shared database never holds on to a shorter-lived
          // context.
          final Context applicationContext = context.getApplicationContext();
          Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
          created = Room.databaseBuilder(
              applicationContext,
              OutboxDatabase.class,
              "gateway_outbox.db"
          ).build();
          OutboxDatabase.instance = created;
        }
      }
      // This is the instance built by this thread or the one another thread stored first.
      return created;
    }
    return result;
  }

  /**
   * Both hooks do nothing here, and the cached database is kept.
   */
  @Override
  public void clear() {
  }

  @Override
  public void release() {
  }
}
