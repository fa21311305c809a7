/*
 * Packs several small callbacks into one Function1. kind picks the branch, first and second are
 * the values it captured, and the invoke argument is its input. Which types first, second and the
 * argument must have depends on kind. A wrong pairing is accepted at construction and only fails
 * with ClassCastException once invoke casts the values. Anything thrown inside invoke leaves it as
 * the same throwable, without wrapping.
 */
package app.gateway.outbox;

import java.util.ArrayList;

import androidx.room.util.SQLiteConnectionUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import io.flutter.plugin.common.EventChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// kind 0 posts a status to a sink, 1 marks a row failed, 2 runs a statement over ids, other kinds pick a column type
public final class CallbackAdapter implements Function1 {
  /**
   * Chooses the branch in invoke. It is final, so each instance always does the same job.
   */
  public final int kind;

  public final Object first;

  public final Object second;

  /**
   * The arguments come in the order first, kind, second, which is not the field order. Nothing is
   * checked here, so a null or a wrong type only shows up when invoke runs.
   */
  public CallbackAdapter(Object first, int kind, Object second) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  @Override
  public final Object invoke(Object obj) {
    try {
      switch (this.kind) {
        case 0:
          GatewayMethodHandler handler = (GatewayMethodHandler) this.first;
          EventChannel.EventSink sink = (EventChannel.EventSink) this.second;
          GatewayStatusSnapshot snapshot = (GatewayStatusSnapshot) obj;
          Intrinsics.checkNotNullParameter(snapshot, "status");
          // sink.success runs later on the main looper, whatever thread supplied the snapshot.
          // invoke returns Unit at once and does not wait for delivery.
          handler.mainHandler.post(() -> sink.success(snapshot.toMap()));
          return Unit.INSTANCE;
        case 1:
          String errorCode = (String) this.first;
          String lastError = (String) this.second;
          OutboxMessage row = (OutboxMessage) obj;
          Intrinsics.checkNotNullParameter(row, "row");
          // The current wall-clock time is passed as the failure timestamp.
          return SmsStates.markFailed(row, errorCode, lastError, System.currentTimeMillis());
        case 2:
          String sql = (String) this.first;
          ArrayList ids = (ArrayList) this.second;
          SQLiteConnection connection = (SQLiteConnection) obj;
          Intrinsics.checkNotNullParameter(connection, "_connection");
          SQLiteStatement statement = connection.prepare(sql);
          try {
            // Placeholders are 1-based. For example, ids [7, 9] bind 7 to the first ? and 9 to the
            // second. Each element must be a Number, and sql needs one placeholder per id.
            int position = 1;
            for (Object id : ids) {
              statement.bindLong(position, ((Number) id).longValue());
              position++;
            }
            // Only one step is taken. The result is then read from the connection's changed-row
            // total, not from the statement.
            statement.step();
            return SQLiteConnectionUtil.getTotalChangedRows(connection);
          } finally {
            // The statement is closed even when a cast, step or getTotalChangedRows throws.
            statement.close();
          }
        default:
          ArrayList types = (ArrayList) this.first;
          ArrayList defaultType = (ArrayList) this.second;
          int column = (Integer) obj;
          // For example, types [null, "TEXT"] with column 0 falls back to defaultType.get(0),
          // while column 1 gives "TEXT". defaultType is consulted only when the type entry is
          // null.
          String type = (String) types.get(column);
          CharSequence charSequence = type;
          if (type == null) {
            charSequence = (CharSequence) defaultType.get(column);
          }
          return charSequence;
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked exceptions (for example from closing the statement) without wrapping them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
