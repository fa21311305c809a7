package app.gateway.outbox;

import app.elrolio.app.gateway.OutboxReconcileWorker;

/**
 * Keeps the resumed result and label for OutboxReconcileWorker. n() stores the result and calls
 * worker.f with this instance.
 */
public final class ReconcileContinuation extends k4.c_2 {
    public Object result;
    public final OutboxReconcileWorker worker;
    public int label;

    public ReconcileContinuation(OutboxReconcileWorker worker, k4.c_2 completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object n(Object result) {
        this.result = result;
        // The sign bit marks that the worker is resumed from this continuation.
        this.label |= Integer.MIN_VALUE;
        return this.worker.f(this);
    }
}
