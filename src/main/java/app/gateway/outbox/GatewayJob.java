package app.gateway.outbox;

import android.content.Context;

import app.elrolio.app.gateway.GatewayWorker;
import app.elrolio.app.gateway.OutboxReconcileWorker;
import app.elrolio.messaging.WorkConstraints;
import app.elrolio.messaging.WorkRequest;
import app.elrolio.messaging.WorkRequestBuilder;
import app.elrolio.util.CollectionUtils;
import app.elrolio.work.WorkScheduler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** One scheduled gateway job and the unique work behind it. */
public final class GatewayJob implements BackgroundJob {

  /**
   * kind 0 is the heartbeat, 1 the periodic sync and any other value the outbox reconcile.
   * schedule, cancel and getName each switch on it, so a new kind needs a case in all three.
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
      case 0 -> DeviceGateway.scheduleHeartbeat(ctx, 2);
      case 1 -> {
        final TimeUnit minutes = TimeUnit.MINUTES;
        final WorkRequestBuilder builder = new WorkRequestBuilder(
            GatewayWorker.class,
            1
        );
        final Set triggers = CollectionUtils.toSet(new LinkedHashSet<>());
        final WorkConstraints constraints = new WorkConstraints(
            2,
            false,
            false,
            false,
            false,
            -1L,
            -1L,
            triggers
        );
        builder.workSpec.constraints = constraints;
        final WorkRequest request = (WorkRequest) builder.build();
        // This unique name must match the one cancel uses, or cancel will not find the work.
        WorkScheduler.getInstance(ctx)
            .enqueueUnique("gateway-sync-periodic", request);
      }
      // Default catches every kind other than 0 and 1, not only 2.
      default -> {
        final TimeUnit minutes2 = TimeUnit.MINUTES;
        final WorkRequest request2 = (WorkRequest) new WorkRequestBuilder(
            OutboxReconcileWorker.class,
            1
        ).build();
        WorkScheduler.getInstance(ctx)
            .enqueueUnique("gateway-outbox-reconcile", request2);
      }
    }
  }

  @Override
  public final void cancel(final Context ctx) {
    switch (kind) {
      // The heartbeat is scheduled through DeviceGateway, but it is cancelled here by this unique
      // name.
      case 0 -> WorkScheduler.getInstance(ctx)
          .cancelUnique("gateway-heartbeat");
      case 1 -> WorkScheduler.getInstance(ctx)
          .cancelUnique("gateway-sync-periodic");
      default -> WorkScheduler.getInstance(ctx)
          .cancelUnique("gateway-outbox-reconcile");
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
