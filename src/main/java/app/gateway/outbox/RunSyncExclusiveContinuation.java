/*
 * Holds runSyncExclusive's state across suspension. invokeSuspend stores the resumed value, flags
 * label with the sign bit and re-enters runSyncExclusive with this object and null for its other
 * two arguments.
 */
package app.gateway.outbox;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation state for GatewayEngine.runSyncExclusive.
public final class RunSyncExclusiveContinuation extends ContinuationImpl {

    public final GatewayEngine engine;

    public int label;

    public Object result;

    public RunSyncExclusiveContinuation(GatewayEngine gatewayEngine, ContinuationImpl continuation) {
        super(continuation);
        this.engine = gatewayEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.engine.runSyncExclusive(null, null, this);
    }
}
