package app.gateway.outbox;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * mode decides the result: 0 yields Unit and 1 yields a status snapshot. create carries mode into
 * every new instance.
 */
public final class StatusLoaderContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    // 0 only refreshes the gateway status, 1 also returns it
    public final int mode;

    public final GatewayMethodHandler owner;

    public StatusLoaderContinuation(GatewayMethodHandler owner, Continuation completion, int mode) {
        super(2, completion);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        switch (mode) {
            case 0:
                // In mode 0 the caller always gets Unit, whatever invokeSuspend returns.
                StatusLoaderContinuation createdA = (StatusLoaderContinuation) create(scope, (Continuation) completion);
                Unit result = Unit.INSTANCE;
                createdA.invokeSuspend(result);
                return result;
            default:
                StatusLoaderContinuation createdB = (StatusLoaderContinuation) create(scope, (Continuation) completion);
                return createdB.invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object coroutineScope, Continuation completion) {
        switch (mode) {
            case 0:
                // The owner and mode are copied so that the restarted instance behaves like this
                // one.
                return new StatusLoaderContinuation(owner, completion, 0);
            default:
                return new StatusLoaderContinuation(owner, completion, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object suspendResult) {
        switch (mode) {
            case 0:
                // Refresh the status and discard the snapshot
                ResultKt.throwOnFailure(suspendResult);
                GatewayStatusHub.refresh(owner.context);
                return Unit.INSTANCE;

            default:
                // Refresh the status; fall back to the stored snapshot if none is available
                ResultKt.throwOnFailure(suspendResult);
                Context context = owner.context;
                GatewayStatusSnapshot snapshot = GatewayStatusHub.refresh(context);
                // When refresh produces nothing, the stored snapshot is returned instead. This
                // value can still be null if both are missing.
                return snapshot == null ? DeviceGateway.getStatusSnapshot(context) : snapshot;
        }
    }
}
