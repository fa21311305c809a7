/*
 * Holds drainOutbox's suspended state between resumptions. invokeSuspend stores the value it is
 * resumed with in result, marks label as a resume and calls drainOutbox again with this object, so
 * the method continues from its saved label.
 */
package app.gateway.outbox;

import android.content.Context;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation state for GatewayEngine.drainOutbox.
public final class DrainOutboxContinuation extends ContinuationImpl {

    public final GatewayEngine engine;

    public int label;

    public Object result;

    public Context spilledContext;

    public OutboxLifecycle spilledJob;

    public OutboxMessage spilledMessage;

    public int firstSpilledInt;

    public int secondSpilledInt;

    public DrainOutboxContinuation(GatewayEngine gatewayEngine, ContinuationImpl continuation) {
        // The continuation passed to super is the caller's, which is resumed once drainOutbox
        // completes.
        super(continuation);
        this.engine = gatewayEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.engine.drainOutbox(null, null, this);
    }
}
