package app.elrolio.app.gateway

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkerParameters
import app.gateway.outbox.DeviceGateway
import app.gateway.outbox.GatewayStatusHub
import app.gateway.outbox.SendResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends one heartbeat, then schedules the next one 5 minutes later unless the phone is signed
 * out, unauthorized or owned by another account. The next one is appended behind this running
 * work (APPEND_OR_REPLACE): REPLACE would cancel this work, KEEP would be ignored while it runs.
 */
class HeartbeatWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        val result = DeviceGateway.sendHeartbeat(context, true)
        if (result != SendResult.NOT_SIGNED_IN && result != SendResult.UNAUTHORIZED &&
            result != SendResult.OWNED_BY_OTHER_ACCOUNT
        ) {
            DeviceGateway.scheduleHeartbeat(context, ExistingWorkPolicy.APPEND_OR_REPLACE)
        }
        GatewayStatusHub.start(context)
        Result.success()
    }
}
