package app.gateway.outbox;

import android.content.Context;

import k4.c_2;

import org.json.JSONException;

// Continuation state for GatewayEngine.runSyncCycle.
public final class RunSyncCycleContinuation extends c_2 {

    public final GatewayEngine engine;

    /**
     * n() sets the sign bit before re-entering runSyncCycle, marking that call as a resume.
     */
    public int label;

    public Object result;

    /**
     * The spilled fields keep values across a suspension, since runSyncCycle is re-entered with
     * null arguments.
     */
    public Long spilledLong;

    public Context spilledContext;

    public String spilledString;

    public int firstSpilledInt;

    public int secondSpilledInt;

    public RunSyncCycleContinuation(GatewayEngine gatewayEngine, c_2 continuation) {
        super(continuation);
        this.engine = gatewayEngine;
    }

    @Override
    public final Object n(Object obj) throws JSONException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.engine.runSyncCycle(null, null, this);
    }
}
