/*
 * Holds runSyncCycle's suspended state between resumptions. invokeSuspend saves the value it is
 * resumed with in result and calls runSyncCycle again with this object, passing null for its other
 * two arguments. The spilled fields are storage on this object that the method can read again
 * after it resumes.
 */
package app.gateway.outbox;

import android.content.Context;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation state for GatewayEngine.runSyncCycle.
public final class RunSyncCycleContinuation extends ContinuationImpl {

    public final GatewayEngine engine;

    /**
     * invokeSuspend() sets the sign bit before re-entering runSyncCycle, marking that call as a
     * resume.
     */
    public int label;

    public Object result;

    public Long spilledLong;

    public Context spilledContext;

    public String spilledString;

    public int firstSpilledInt;

    public int secondSpilledInt;

    public RunSyncCycleContinuation(GatewayEngine gatewayEngine, ContinuationImpl continuation) {
        super(continuation);
        this.engine = gatewayEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Because the sign bit is now set in label, the call that follows is told apart from a
        // first entry.
        return this.engine.runSyncCycle(null, null, this);
    }
}
