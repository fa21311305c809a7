/*
 * Abstract Room database for the outbox, exposing its DAO through outboxDao() and keeping a shared
 * holder and a volatile static instance slot.
 */
package app.elrolio.app.gateway;

import app.gateway.outbox.OutboxRepository;
import app.gateway.outbox.OutboxDatabaseHolder;

import androidx.room.RoomDatabase;

public abstract class OutboxDatabase extends RoomDatabase {

    public static final OutboxDatabaseHolder holder = new OutboxDatabaseHolder();
    public static volatile OutboxDatabase instance;

    public abstract OutboxRepository outboxDao();

}
