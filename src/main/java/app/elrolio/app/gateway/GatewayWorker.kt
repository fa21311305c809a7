package app.elrolio.app.gateway

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.gateway.outbox.runGatewayCycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Periodic and on-demand sync when the gateway service is not running (see runGatewayCycle). */
class GatewayWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) { runGatewayCycle(this@GatewayWorker) }
}
