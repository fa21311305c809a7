/*
 * A WorkManager job that runs OutboxManager.reconcile on the IO dispatcher and reports success
 * once it returns.
 */
package app.elrolio.app.gateway

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.gateway.outbox.OutboxManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Periodic outbox upkeep: timeouts, expiry, missing status reports and pruning. */
class OutboxReconcileWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        withContext(Dispatchers.IO) { OutboxManager.reconcile(applicationContext) }
        // Success is returned whatever reconcile did, so WorkManager never retries this run.
        return Result.success()
    }
}
