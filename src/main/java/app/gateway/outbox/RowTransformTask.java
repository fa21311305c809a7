/*
 * Runs one read, transform and save on an outbox row, and hands the row as it was before and after
 * through two references. The transform passed in decides the new state, and this task only does
 * the loading, the comparison and the write.
 */
package app.gateway.outbox;

import androidx.room.util.DBUtil;

import app.elrolio.app.gateway.OutboxDatabase;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Loads one outbox row, applies a transform to it and saves the result if it
 * changed. Both versions are handed back through the two references.
 */
public final class RowTransformTask implements Runnable {

  public final OutboxDatabase database;
  public final long rowId;
  public final Function1 transform;
  /**
   * Stays unset when no row has rowId.
   */
  public final Ref.ObjectRef before;
  public final Ref.ObjectRef after;

  public RowTransformTask(final OutboxDatabase database, final long rowId,
      final Function1 transform, final Ref.ObjectRef before,
      final Ref.ObjectRef after) {
    this.database = database;
    this.rowId = rowId;
    this.transform = transform;
    this.before = before;
    this.after = after;
  }

  @Override
  public final void run() {
    final OutboxDatabase database = this.database;
    final OutboxMessage original = (OutboxMessage) DBUtil.performBlocking(
        database.outboxDao().database,
        true,
        false,
        new OutboxQuery(rowId, 0)
    );
    // A missing row leaves both references untouched.
    if (original == null) {
      return;
    }

    final OutboxMessage updated = (OutboxMessage) transform.invoke(original);
    // Saves only when the transform returned a row that is not equal to the original, so unchanged
    // rows are not written.
    if (!Intrinsics.areEqual(updated, original)) {
      database.outboxDao()
          .save(updated);
    }

    // Set only after any save, so the caller sees the rows that were actually loaded and stored.
    before.element = original;
    after.element = updated;
  }
}
