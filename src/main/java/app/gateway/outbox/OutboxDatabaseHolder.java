/*
 * Opens the app's single Room outbox database on first use and binds an outbox row's 22 columns to
 * insert and update statements. The update binding adds the row id as a 23rd parameter. Both bind
 * methods must bind in the same column order as their SQL statements, and bindUpdate repeats the
 * insert order before the id.
 */
package app.gateway.outbox;

import android.content.Context;

import androidx.room.Room;
import androidx.sqlite.SQLiteStatement;

import app.elrolio.app.gateway.OutboxDatabase;

import kotlin.jvm.internal.Intrinsics;

/**
 * Creates the one shared outbox database and binds outbox rows to insert and
 * update statements.
 */
public final class OutboxDatabaseHolder implements OutboxLifecycle {

  /**
   * Shared holder; the database itself is kept in OutboxDatabase.instance.
   */
  public static final OutboxDatabaseHolder INSTANCE = new OutboxDatabaseHolder();

  /** Binds all columns of a row, in column order, for an insert. */
  public static void bindInsert(final SQLiteStatement statement, final Object entity) {
    // The cast runs before the null check on statement, so the entity must be an OutboxMessage.
    final OutboxMessage row = (OutboxMessage) entity;
    Intrinsics.checkNotNullParameter(statement, "statement");
    // bindLong, bindText and bindNull all take the index first. Indices 1 to 22 follow the column
    // order of the insert statement.
    statement.bindLong(1, row.id);
    statement.bindLong(2, row.serverId);
    // recipient, body and state are bound with bindText and no null check.
    statement.bindText(3, row.recipient);
    statement.bindText(4, row.body);
    final String source = row.source;
    // Nullable columns are bound with bindNull when the value is missing, so they are stored as
    // SQL NULL.
    if (source == null) {
      statement.bindNull(5);
    } else {
      statement.bindText(5, source);
    }
    final Integer subscriptionId = row.subscriptionId;
    if (subscriptionId == null) {
      statement.bindNull(6);
    } else {
      // The subscription id is widened to long, since SQLite integers are bound as long.
      statement.bindLong(6, subscriptionId.intValue());
    }
    statement.bindText(7, row.state);
    statement.bindLong(8, row.attempts);
    final String errorCode = row.errorCode;
    if (errorCode == null) {
      statement.bindNull(9);
    } else {
      statement.bindText(9, errorCode);
    }
    final String lastError = row.lastError;
    if (lastError == null) {
      statement.bindNull(10);
    } else {
      statement.bindText(10, lastError);
    }
    statement.bindLong(11, row.partsTotal);
    statement.bindLong(12, row.partsSent);
    statement.bindLong(13, row.partsDelivered);
    statement.bindLong(14, row.sentMask);
    statement.bindLong(15, row.deliveredMask);
    statement.bindLong(16, row.createdAt);
    statement.bindLong(17, row.updatedAt);
    statement.bindLong(18, row.lastAttemptAt);
    statement.bindLong(19, row.nextAttemptAt);
    final Long sentAt = row.sentAt;
    if (sentAt == null) {
      statement.bindNull(20);
    } else {
      statement.bindLong(20, sentAt);
    }
    final String reportedState = row.reportedState;
    if (reportedState == null) {
      statement.bindNull(21);
    } else {
      statement.bindText(21, reportedState);
    }
    // The boolean is stored as the integer 1 or 0.
    statement.bindLong(22, row.reportDropped ? 1 : 0);
  }

  /** Binds all columns of a row for an update, then its id for the where clause. */
  public static void bindUpdate(final SQLiteStatement statement, final Object entity) {
    final OutboxMessage row = (OutboxMessage) entity;
    Intrinsics.checkNotNullParameter(statement, "statement");
    Intrinsics.checkNotNullParameter(row, "entity");
    // The id is read once and used both for the first column and for the where parameter.
    final long id = row.id;
    statement.bindLong(1, id);
    statement.bindLong(2, row.serverId);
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
      statement.bindLong(6, subscriptionId.intValue());
    }
    statement.bindText(7, row.state);
    statement.bindLong(8, row.attempts);
    final String errorCode = row.errorCode;
    if (errorCode == null) {
      statement.bindNull(9);
    } else {
      statement.bindText(9, errorCode);
    }
    final String lastError = row.lastError;
    if (lastError == null) {
      statement.bindNull(10);
    } else {
      statement.bindText(10, lastError);
    }
    statement.bindLong(11, row.partsTotal);
    statement.bindLong(12, row.partsSent);
    statement.bindLong(13, row.partsDelivered);
    statement.bindLong(14, row.sentMask);
    statement.bindLong(15, row.deliveredMask);
    statement.bindLong(16, row.createdAt);
    statement.bindLong(17, row.updatedAt);
    statement.bindLong(18, row.lastAttemptAt);
    statement.bindLong(19, row.nextAttemptAt);
    final Long sentAt = row.sentAt;
    if (sentAt == null) {
      statement.bindNull(20);
    } else {
      statement.bindLong(20, sentAt);
    }
    final String reportedState = row.reportedState;
    if (reportedState == null) {
      statement.bindNull(21);
    } else {
      statement.bindText(21, reportedState);
    }
    statement.bindLong(22, row.reportDropped ? 1 : 0);
    // The 23rd parameter is the where clause's id, so the update only writes the row whose id
    // matches.
    statement.bindLong(23, id);
  }

  /**
   * Double-checked creation: the first read has no lock, and the second read inside synchronized
   * makes sure two threads cannot each build a database.
   */
  public OutboxDatabase database(final Context context) {
    Intrinsics.checkNotNullParameter(
        context,
        "context"
    );
    final OutboxDatabase result = OutboxDatabase.instance;
    if (result == null) {
      OutboxDatabase created;
      synchronized (this) {
        // Read again under the lock, because another thread may have created the database after
        // the first check.
        created = OutboxDatabase.instance;
        if (created == null) {
          // Building from the application context means the database does not keep the caller's
          // context alive.
          final Context applicationContext = context.getApplicationContext();
          Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
          // Every call opens the same file, gateway_outbox.db.
          created = Room.databaseBuilder(
              applicationContext,
              OutboxDatabase.class,
              "gateway_outbox.db"
          ).build();
          OutboxDatabase.instance = created;
        }
      }
      return created;
    }
    return result;
  }

  @Override
  public void acquire() {
  }

  @Override
  public void release() {
  }
}
