package app.gateway.outbox;

import android.content.Context;

import b5.CoroutineScope;
import e4.Unit;

/**
 * mode decides the result: 0 yields Unit and 1 yields a status snapshot. j carries mode into every
 * new instance.
 */
public final class StatusLoaderContinuation extends k4.SuspendLambda implements s4.Function2 {

    // 0 only refreshes the gateway status, 1 also returns it
    public final int mode;

    public final GatewayMethodHandler owner;

    public StatusLoaderContinuation(GatewayMethodHandler owner, i4.Continuation completion, int mode) {
        super(2, completion);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object bridgeArg, Object completion) {
        switch (mode) {
            case 0:
                // In mode 0 the caller always gets Unit, whatever invokeSuspend returns.
                StatusLoaderContinuation createdA = (StatusLoaderContinuation) j((i4.Continuation) completion, (CoroutineScope) bridgeArg);
                Unit result = Unit.INSTANCE;
                createdA.invokeSuspend(result);
                return result;
            default:
                StatusLoaderContinuation createdB = (StatusLoaderContinuation) j((i4.Continuation) completion, (CoroutineScope) bridgeArg);
                return createdB.invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final i4.Continuation j(i4.Continuation completion, Object coroutineScope) {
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
                k5.b_2.J(suspendResult);
                g5.e_2 hubScope = GatewayStatusHub.scope;
                GatewayStatusHub.refresh(owner.context);
                return Unit.INSTANCE;

            default:
                // Refresh the status; fall back to the stored snapshot if none is available
                k5.b_2.J(suspendResult);
                g5.e_2 statusScope = GatewayStatusHub.scope;
                Context context = owner.context;
                GatewayStatusSnapshot snapshot = GatewayStatusHub.refresh(context);
                // When refresh produces nothing, the stored snapshot is returned instead. This
                // value can still be null if both are missing.
                return snapshot == null ? GatewayFramework.getStatusSnapshot(context) : snapshot;
        }
    }
}
