package app.gateway.outbox;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.elrolio.app.gateway.GatewayService;
import app.elrolio.app.gateway.GatewayWorker;

/** Starts gateway sync cycles on request, and schedules the recurring gateway work. */
public final class GatewayTriggers {

  private GatewayTriggers() {
  }

  /**
   * Runs a sync cycle soon. A running GatewayService is woken and does the cycle itself; otherwise
   * a one-time GatewayWorker is queued under "gateway-sync-now" once the network is up. KEEP means
   * a request made while one is already queued joins it.
   */
  public static void requestSync(final Context context, final String reason) {
    Log.d("GatewayTriggers", "Sync requested: " + reason);
    final GatewayService service = GatewayService.instance;
    if (GatewayService.running && service != null) {
      service.wake();
      return;
    }
    final Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GatewayWorker.class)
        .setConstraints(constraints)
        .build();
    WorkManager.getInstance(context)
        .enqueueUniqueWork("gateway-sync-now", ExistingWorkPolicy.KEEP, request);
  }

  /** Schedules the heartbeat, the periodic sync and the outbox reconcile. */
  public static void startTriggers(final Context context) {
    GatewayJob.HEARTBEAT.schedule(context);
    GatewayJob.PERIODIC_SYNC.schedule(context);
    GatewayJob.OUTBOX_RECONCILE.schedule(context);
  }
}
