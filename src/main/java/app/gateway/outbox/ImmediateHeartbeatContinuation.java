package app.gateway.outbox;

import app.elrolio.app.gateway.ImmediateHeartbeatWorker;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumes the heartbeat from its last completed step after each suspension.
 *
 * <p>Compiled Kotlin coroutines jump back into the function being suspended, so
 * the coroutine machinery needs a continuation object to remember its place.
 * Ordinary code calls a suspending function once and never sees this object.
 */
public final class ImmediateHeartbeatContinuation extends ContinuationImpl {

  /**
   * This worker's doWork is re-entered with this object on every resume.
   */
  public final ImmediateHeartbeatWorker worker;
  public Object resultValue;
  public int labelBits;

  public ImmediateHeartbeatContinuation(
      final ImmediateHeartbeatWorker worker,
      final ContinuationImpl completion
  ) {
    super(completion);
    this.worker = worker;
  }

  @Override
  public final Object invokeSuspend(final Object o) {
    this.resultValue = o;
    // Setting the sign bit marks a resume. doWork then continues from the stored step with this
    // object instead of wrapping a new one.
    labelBits |= Integer.MIN_VALUE;
    return worker.doWork(this);
  }
}
