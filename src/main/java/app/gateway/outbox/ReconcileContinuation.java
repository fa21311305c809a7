package app.gateway.outbox;

import app.elrolio.app.gateway.OutboxReconcileWorker;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Keeps the resumed result and label for OutboxReconcileWorker. invokeSuspend() stores the result
 * and calls worker.doWork with this instance.
 */
public final class ReconcileContinuation extends ContinuationImpl {
    public Object result;
    public final OutboxReconcileWorker worker;
    public int label;

    public ReconcileContinuation(OutboxReconcileWorker worker, ContinuationImpl completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks that the worker is resumed from this continuation.
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}
