package app.gateway.outbox;

import android.content.Context;

import k4.c_2;

import org.json.JSONException;

// Continuation state for GatewayEngine.drainOutbox.
public final class DrainOutboxContinuation extends c_2 {

    public final GatewayEngine engine;

    public int label;

    public Object result;

    public Context spilledContext;

    /**
     * The spilled fields keep drainOutbox's values across a suspension.
     */
    public SendJob spilledJob;

    public OutboxMessage spilledMessage;

    public int firstSpilledInt;

    public int secondSpilledInt;

    public DrainOutboxContinuation(GatewayEngine gatewayEngine, c_2 continuation) {
        super(continuation);
        this.engine = gatewayEngine;
    }

    @Override
    public final Object n(Object obj) throws JSONException {
        this.result = obj;
        // The sign bit marks a resume; drainOutbox then gets null arguments and relies on the
        // state held here.
        this.label |= Integer.MIN_VALUE;
        return this.engine.drainOutbox(null, null, this);
    }
}
