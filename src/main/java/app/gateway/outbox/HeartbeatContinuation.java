/*
 * Continuation for HeartbeatWorker.doWork: it stores the resumed value and sets the top bit of
 * labelBits, then calls doWork again with itself so the work can carry on after a suspension.
 */
package app.gateway.outbox;

import app.elrolio.app.gateway.HeartbeatWorker;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Resumes the heartbeat job from its last completed step after each suspension. */
public final class HeartbeatContinuation extends ContinuationImpl {

  public final HeartbeatWorker worker;
  public Object resultValue;
  public int labelBits;

  public HeartbeatContinuation(final HeartbeatWorker worker, final ContinuationImpl completion) {
    super(completion);
    this.worker = worker;
  }

  @Override
  public final Object invokeSuspend(final Object o) {
    this.resultValue = o;
    labelBits |= Integer.MIN_VALUE;
    return worker.doWork(this);
  }
}
