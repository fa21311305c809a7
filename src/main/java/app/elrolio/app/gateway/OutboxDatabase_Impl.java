package app.elrolio.app.gateway;

import androidx.activity.e_2;

import collections.EmptyReadOnlyList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lazy.LazyHolder;

import outbox.OutboxDao;
import app.gateway.outbox.OutboxOpenDelegate;

import persistence.OpenHelperDelegate;
import persistence.TableChangeTracker;

import runtime.ClassReferences;

@SuppressWarnings({"unchecked", "this-escape", "deprecation", "unused"})
public final class OutboxDatabase_Impl extends OutboxDatabase {
  public final LazyHolder dao;

  // The DAO is not built here; the lazy holder creates it on the first outboxDao() call.
  public OutboxDatabase_Impl() {
    // the DAO is created on first access
    e_2 daoFactory = new e_2(9, this);
    dao = new LazyHolder(daoFactory);
  }

  @Override
  public final TableChangeTracker createChangeTracker() {
    // No table depends on another and there are no views, so both maps stay empty and only
    // "outbox" is tracked.
    LinkedHashMap dependencies = new LinkedHashMap<>();
    LinkedHashMap viewDependencies = new LinkedHashMap<>();
    return new TableChangeTracker(this, dependencies, viewDependencies, "outbox");
  }

  @Override
  public final OpenHelperDelegate createOpenDelegate() {
    return new OutboxOpenDelegate(this);
  }

  @Override
  public final List createAutoMigrations(LinkedHashMap autoMigrationSpecs) {
    // No automatic migrations are declared, so this list is always empty.
    return new ArrayList<>();
  }

  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    final Set _set = new LinkedHashSet<>();
    return _set;
  }

  @Override
  public final LinkedHashMap getRequiredTypeConverters() {
    final LinkedHashMap _map = new LinkedHashMap<>();
    // OutboxDao is registered with an empty list, meaning it needs no type converters.
    _map.put(ClassReferences.of(OutboxDao.class), EmptyReadOnlyList.INSTANCE);
    return _map;
  }

  @Override
  public final OutboxDao outboxDao() {
    return (OutboxDao)this.dao.getValue();
  }
}
