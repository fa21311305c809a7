package app.gateway.outbox;

import android.content.Context;

/** A gateway job that can be scheduled and cancelled on its own. */
public interface BackgroundJob {

  /**
   * Starts this job's work.
   */
  public abstract void schedule(Context ctx);

  /**
   * Stops the work that schedule started.
   */
  public abstract void cancel(Context ctx);

  /** Short name of the job. */
  public abstract String getName();
}
