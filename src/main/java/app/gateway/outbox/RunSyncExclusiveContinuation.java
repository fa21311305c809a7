package app.gateway.outbox;

import k4.c_2;

import org.json.JSONException;

// Continuation state for GatewayEngine.runSyncExclusive.
public final class RunSyncExclusiveContinuation extends c_2 {

    public final GatewayEngine engine;

    public int label;

    public Object result;

    public RunSyncExclusiveContinuation(GatewayEngine gatewayEngine, c_2 continuation) {
        super(continuation);
        this.engine = gatewayEngine;
    }

    @Override
    public final Object n(Object obj) throws JSONException {
        this.result = obj;
        // The sign bit marks a resume; runSyncExclusive is re-entered with null arguments, so its
        // state is carried in this object.
        this.label |= Integer.MIN_VALUE;
        return this.engine.runSyncExclusive(null, null, this);
    }
}
