package app.elrolio.app.gateway

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.gateway.outbox.DeviceGateway
import app.gateway.outbox.GatewayStatusHub
import app.gateway.outbox.SendResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One heartbeat right after sign-in ("gateway-heartbeat-now"); registers the phone when the
 * backend does not know it yet. A failed or rate-limited heartbeat is retried with backoff.
 */
class ImmediateHeartbeatWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        val result = DeviceGateway.sendHeartbeat(context, true)
        GatewayStatusHub.start(context)
        if (result == SendResult.FAILED || result == SendResult.RATE_LIMITED) Result.retry() else Result.success()
    }
}
