package app.elrolio.app.gateway;

import outbox.OutboxDao;
import app.gateway.outbox.OutboxDatabaseHolder;

import persistence.DatabaseBase;

public abstract class OutboxDatabase extends DatabaseBase {

    public static final OutboxDatabaseHolder guard = new OutboxDatabaseHolder();
    /**
     * Volatile so that an instance published by one thread is seen fully by other threads.
     */
    public static volatile OutboxDatabase instance;

    public abstract OutboxDao outboxDao();

}
