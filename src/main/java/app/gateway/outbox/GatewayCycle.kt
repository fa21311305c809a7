package app.gateway.outbox

import android.util.Log
import androidx.work.ListenableWorker
import app.elrolio.app.gateway.GatewayService
import app.elrolio.app.gateway.GatewayWorker
import app.elrolio.bridge2.GatewayHelper

internal suspend fun runGatewayCycle(worker: GatewayWorker): ListenableWorker.Result {
    val context = worker.applicationContext
    // Without a token there is nothing to sync, so the run still ends in success.
    if (!GatewayHelper.hasToken(context)) return ListenableWorker.Result.success()

    // A running service does the cycle itself; just wake it.
    if (GatewayService.running) {
        GatewayService.instance?.trigger?.trySend(Unit)
        return ListenableWorker.Result.success()
    }
    try {
        // Repeat while the last cycle filled its batch without error, at most 5 cycles
        // and only until the worker is stopped.
        var ran = GatewayEngine.runSyncExclusive(context, OutboxDatabaseHolder.INSTANCE)
        // The first sync counts as cycle 1, so at most 5 syncs run per worker run.
        var cycles = 1
        while (ran.batchFull && ran.fetched > 0 && ran.error == null &&
            cycles < 5 && worker.isStopped == false
        ) {
            ran = GatewayEngine.runSyncExclusive(context, OutboxDatabaseHolder.INSTANCE)
            cycles++
        }
        // Heartbeat and lease renewal run once after the loop and are skipped if any sync throws.
        DeviceGateway.heartbeatIfDue(context)
        DeviceGateway.renewLeases(context)
    } catch (error: Exception) {
        // Failures still reach the status hub start and a success result.
        Log.e("GatewayWorker", "Gateway cycle failed")
    }
    GatewayStatusHub.start(context)
    return ListenableWorker.Result.success()
}
