package app.elrolio.app.gateway

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.elrolio.bridge2.GatewayHelper
import app.gateway.outbox.ClearRetryTask
import app.gateway.outbox.SmsStates
import app.gateway.outbox.UpdateRowTextTask
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.BackendClient
import org.json.JSONObject

/**
 * Reports one terminal state of one server message: POST /device/messages/status
 * {"id": serverId, "state": state}. 2xx marks the row reported; 404, 409 and 410 mean the server
 * no longer wants it, so the report is dropped; 401 signs out; 429, 5xx and network errors are
 * retried with the request's exponential backoff.
 */
class StatusReportWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        val serverId = inputData.getLong("serverId", -1L)
        val state = inputData.getString("state")
        if (serverId <= 0L || state == null) return@withContext Result.failure()
        val database = OutboxDatabase.holder.database(context)
        // A row that is gone, whose report was dropped, or that already reported this state (or a
        // later one) needs nothing more.
        val row = database.outboxDao().findByServerId(serverId) ?: return@withContext Result.success()
        if (row.reportDropped || SmsStates.isAtLeast(state, row.reportedState)) return@withContext Result.success()
        val token = GatewayHelper.getToken(context) ?: return@withContext Result.failure()
        val body = JSONObject().put("id", serverId).put("state", state)
        val response = try {
            BackendClient.request(context, "POST", token, "/device/messages/status", body)
        } catch (e: IOException) {
            return@withContext Result.retry()
        }
        val code = response.code
        when {
            response.isSuccessful -> {
                database.runInTransaction(UpdateRowTextTask(database, serverId, state))
                Result.success()
            }
            code == 404 || code == 409 || code == 410 -> {
                database.runInTransaction(ClearRetryTask(database, serverId))
                Result.success()
            }
            code == 401 -> {
                GatewayHelper.showSignedOutNotification(context)
                Result.failure()
            }
            code == 429 || code >= 500 -> Result.retry()
            else -> {
                Log.e("StatusReportWorker", "Status report for $serverId failed: HTTP $code")
                Result.failure()
            }
        }
    }
}
