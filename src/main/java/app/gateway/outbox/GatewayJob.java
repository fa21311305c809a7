/*
 * Wraps three WorkManager jobs, heartbeat, periodic sync and outbox reconcile, in one class that
 * picks its behaviour from kind. schedule enqueues unique work, and KEEP leaves any existing
 * schedule in place. cancel cancels the unique work by name. getName gives a short label for each
 * job.
 */
package app.gateway.outbox;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.elrolio.app.gateway.GatewayWorker;
import app.elrolio.app.gateway.OutboxReconcileWorker;

import kotlin.collections.CollectionsKt;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** One scheduled gateway job and the unique work behind it. */
public final class GatewayJob implements BackgroundJob {

  /**
   * 0 is heartbeat and 1 is periodic sync; every other value acts as reconcile.
   */
  public final int kind;

  public GatewayJob(final int kind) {
    this.kind = kind;
  }

  public static final GatewayJob HEARTBEAT = new GatewayJob(0);
  public static final GatewayJob PERIODIC_SYNC = new GatewayJob(1);
  public static final GatewayJob OUTBOX_RECONCILE = new GatewayJob(2);

  @Override
  public final void schedule(final Context ctx) {
    switch (kind) {
      // Heartbeat scheduling is left to DeviceGateway, with KEEP.
      case 0 -> DeviceGateway.scheduleHeartbeat(ctx, ExistingWorkPolicy.KEEP);
      case 1 -> {
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        final PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(
            GatewayWorker.class,
            15,
            TimeUnit.MINUTES
        );
        final Set triggers = CollectionsKt.toSet(new LinkedHashSet<>());
        // The only requirement is a connected network; the other flags are off.
        final Constraints constraints = new Constraints(
            NetworkType.CONNECTED,
            false,
            false,
            false,
            false,
            -1L,
            -1L,
            triggers
        );
        builder.setConstraints(constraints);
        final PeriodicWorkRequest request = builder.build();
        // This unique name must match the one cancel uses, or cancel will not find the work.
        // KEEP leaves an already scheduled period running.
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork("gateway-sync-periodic", ExistingPeriodicWorkPolicy.KEEP, request);
      }
      default -> {
        // Reconcile has no constraints, so it can run without a network.
        final PeriodicWorkRequest request2 = new PeriodicWorkRequest.Builder(
            OutboxReconcileWorker.class,
            15,
            TimeUnit.MINUTES
        ).build();
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork("gateway-outbox-reconcile", ExistingPeriodicWorkPolicy.KEEP, request2);
      }
    }
  }

  @Override
  public final void cancel(final Context ctx) {
    switch (kind) {
      // Cancels unique work named gateway-heartbeat.
      case 0 -> WorkManager.getInstance(ctx)
          .cancelUniqueWork("gateway-heartbeat");
      case 1 -> WorkManager.getInstance(ctx)
          .cancelUniqueWork("gateway-sync-periodic");
      default -> WorkManager.getInstance(ctx)
          .cancelUniqueWork("gateway-outbox-reconcile");
    }
  }

  @Override
  public final String getName() {
    return switch (kind) {
      case 0 -> "heartbeat";
      case 1 -> "periodic";
      default -> "reconcile";
    };
  }
}
