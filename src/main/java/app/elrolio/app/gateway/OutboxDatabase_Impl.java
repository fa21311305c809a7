/*
 * Concrete Room database for the outbox table. It builds the invalidation tracker, hands schema
 * opening to OutboxOpenDelegate, and creates the OutboxRepository DAO lazily on the first
 * outboxDao() call. It declares no auto-migrations and no auto-migration specs, and it reports
 * that the repository needs no type converters.
 */
package app.elrolio.app.gateway;

import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

import app.gateway.outbox.OutboxRepository;
import app.gateway.outbox.OutboxOpenDelegate;

import androidx.room.RoomOpenDelegate;
import androidx.room.InvalidationTracker;
import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.internal.Reflection;

@SuppressWarnings({"unchecked", "this-escape", "deprecation", "unused"})
public final class OutboxDatabase_Impl extends OutboxDatabase {
  // Holds the OutboxRepository that the lazy factory builds once. outboxDao() reads it through
  // getValue(), and Kotlin's default synchronized lazy mode means concurrent first calls share one
  // instance.
  public final Lazy dao;

  public OutboxDatabase_Impl() {
    // the DAO is created on first access
    Function0 daoFactory = () -> new OutboxRepository(this);
    dao = LazyKt.lazy(daoFactory);
  }

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    LinkedHashMap dependencies = new LinkedHashMap<>();
    LinkedHashMap viewDependencies = new LinkedHashMap<>();
    // Tracks only the "outbox" table, and both dependency maps stay empty because no shadow tables
    // or views are declared.
    return new InvalidationTracker(this, dependencies, viewDependencies, "outbox");
  }

  @Override
  public final RoomOpenDelegate createOpenDelegate() {
    return new OutboxOpenDelegate(this);
  }

  @Override
  public final List createAutoMigrations(Map autoMigrationSpecs) {
    // There are no auto-migrations, so the given spec map is ignored.
    return new ArrayList<>();
  }

  @Override
  public final Set getRequiredAutoMigrationSpecClasses() {
    final Set _set = new LinkedHashSet<>();
    return _set;
  }

  @Override
  public final LinkedHashMap getRequiredTypeConverterClasses() {
    final LinkedHashMap _map = new LinkedHashMap<>();
    // OutboxRepository is registered with an empty list, meaning it needs no type converters.
    _map.put(Reflection.getOrCreateKotlinClass(OutboxRepository.class), CollectionsKt.emptyList());
    return _map;
  }

  @Override
  public final OutboxRepository outboxDao() {
    return (OutboxRepository)this.dao.getValue();
  }

  @Override
  public void clearAllTables() {
    // Clears only the outbox table, which matches the single name given to the invalidation
    // tracker.
    performClear(false, "outbox");
  }

  /** Lets OutboxOpenDelegate, in another package, reach the protected tracker setup. */
  public void initTracker(SQLiteConnection connection) {
    internalInitInvalidationTracker(connection);
  }
}
