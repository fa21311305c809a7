/*
 * Decides whether this device may sync, claims messages from the backend into the local outbox,
 * and sends ready rows as SMS within a rate limit and a system quota. runSyncExclusive wraps
 * runSyncCycle in syncMutex, and a cycle runs in order: upkeep, block and network checks, an
 * optional claim through syncWithServer, then drainOutbox. Each check-in result is written to the
 * "elrolio_gateway" preferences as last_check_in_at, last_check_in_ok and last_error. The volatile
 * fields are plain flags and timestamps shared across threads.
 */
package app.gateway.outbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import app.elrolio.app.gateway.OutboxDatabase
import app.elrolio.bridge2.GatewayHelper
import common.Registry
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import net.BackendClient
import org.json.JSONArray
import org.json.JSONObject

object GatewayEngine {
    /**
     * Taken with tryLock for a whole cycle, so a concurrent caller gets "busy" at once instead of
     * queueing.
     */
    val syncMutex = Mutex()
    /**
     * True only between wakeLock.acquire and release inside drainOutbox.
     */
    @JvmField @Volatile var wakeLockHeld = false
    @Volatile var lastReconcileAt = 0L
    /**
     * Set only when a cycle inserted or sent at least one message.
     */
    @Volatile var lastActivityAt = 0L

    init {
        Registry.register("dashboard")
    }

    /**
     * Checks run in a fixed order and the first failing one wins, so a signed-out device reports
     * "signed_out" even if it is also paused; null means every check passed. Web sync consent
     * counts as granted when never stored.
     */
    fun getSyncBlockReason(context: Context): String? {
        if (!GatewayHelper.hasToken(context)) return "signed_out"
        if (DeviceGateway.getDeviceId(context) == null) return "not_registered"
        if (DeviceGateway.isOwnedByOtherAccount(context)) return "device_owned_by_other_account"
        val webSync = context.getSharedPreferences("elrolio_consent", Context.MODE_PRIVATE)
            .getBoolean("web_sync_granted", true)
        if (!webSync) return "web_sync_off"
        if (!GatewaySender.canSendSms(context)) return "no_permission_send_sms"
        val prefs = DeviceGateway.getGatewayPrefs(context)
        if (prefs.getBoolean("paused", false)) return "paused"
        return null
    }

    @JvmStatic fun isNetworkAvailable(context: Context): Boolean {
        // A missing ConnectivityManager counts as online, while a missing active network or
        // missing capabilities counts as offline; only the INTERNET capability is checked.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Accepts a bare array or an object holding "messages"; an object without that key yields an
     * empty list, and non-JSON throws for the caller to catch. Entries are dropped when not
     * objects, when id is absent or not positive, when the trimmed recipient is empty, or when
     * body is null, absent or empty, so {"id":0,...} is skipped. An absent or null source becomes
     * null.
     */
    fun parseMessages(body: String): List<ClaimedMessage> {
        val trimmed = body.trim()
        val array = if (trimmed.startsWith("{")) JSONObject(trimmed).optJSONArray("messages") ?: JSONArray() else JSONArray(trimmed)
        return (0 until array.length()).mapNotNull { i ->
            val obj = array.optJSONObject(i) ?: return@mapNotNull null
            val id = obj.optLong("id", -1L)
            val recipient = obj.optString("recipient", "").trim()
            val text = if (obj.isNull("body")) "" else obj.optString("body", "")
            if (id <= 0L || recipient.isEmpty() || text.isEmpty()) return@mapNotNull null
            ClaimedMessage(id, recipient, text, if (obj.isNull("source")) null else obj.optString("source"))
        }
    }

    fun syncWithServer(context: Context, limit: Int, allowReregister: Boolean): DeviceGateway {
        val token = GatewayHelper.getToken(context) ?: return ErrorOutcome(2, null, "signed_out")
        val deviceId = DeviceGateway.getDeviceId(context) ?: return ErrorOutcome(6, null, "not_registered")
        // An IOException records "network_error" and returns without a retry.
        val httpResult = try { BackendClient.request(context, "GET", token, "/sync/$deviceId?limit=$limit", null) } catch (e: IOException) {
            context.applicationContext.getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE).edit().putLong("last_check_in_at", System.currentTimeMillis()).putBoolean("last_check_in_ok", false).putString("last_error", "network_error").apply()
            return ErrorOutcome(6, null, "network_error")
        }

        if (httpResult.isSuccessful) {
            // A body that fails to parse records "bad_response" and inserts nothing.
            val messages = try {
                parseMessages(httpResult.body)
            } catch (e: Exception) {
                Log.e("GatewayEngine", "Unexpected sync response")
                context.applicationContext.getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE).edit().putLong("last_check_in_at", System.currentTimeMillis()).putBoolean("last_check_in_ok", false).putString("last_error", "bad_response").apply()
                return ErrorOutcome(6, null, "bad_response")
            }

            var received = 0
            var duplicate = 0
            val claimedAt = System.currentTimeMillis()
            val database = OutboxDatabase.holder.database(context)
            val claimedRows = ArrayList<OutboxMessage>()
            val insertedRef = Ref.IntRef()
            val duplicateRef = Ref.IntRef()
            // One transaction does all the inserts; the task fills insertedRef, duplicateRef and
            // claimedRows, which are read only after it returns.
            database.runInTransaction(ClaimedMessageInsertTask(database, ArrayList<ClaimedMessage>(messages), claimedAt, duplicateRef, claimedRows, insertedRef))
            received = insertedRef.element
            // Rows already stored here that are finished (and whose report was not dropped) come
            // back restamped; their local status is reported back to the server.
            duplicate = duplicateRef.element
            for (row in claimedRows) {
                DeviceGateway.enqueueStatusReport(row.serverId, context, row.state)
            }
            // The status hub is refreshed only when the batch added or matched at least one row.
            if (received + duplicate > 0) GatewayStatusHub.refresh(context)
            context.applicationContext.getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE).edit().putLong("last_check_in_at", System.currentTimeMillis()).putBoolean("last_check_in_ok", true).remove("last_error").apply()
            // Carries the inserted count and the parsed count; runSyncCycle compares the parsed
            // count to its fetch limit.
            return OkOutcome(received, messages.size)
        }

        return when {
            httpResult.code == 401 -> {
                // A 401 shows the signed-out notification before returning.
                GatewayHelper.showSignedOutNotification(context)
                ErrorOutcome(2, null, "unauthorized")
            }

            // Re-registers and retries once with allowReregister false, so a second 404 falls
            // through to the generic branch and is recorded as "http_404".
            httpResult.code == 404 && allowReregister -> when (DeviceGateway.registerDevice(context)) {
                SendResult.OK -> syncWithServer(context, limit, false)
                SendResult.UNAUTHORIZED -> ErrorOutcome(2, null, "unauthorized")
                SendResult.OWNED_BY_OTHER_ACCOUNT -> {
                    ErrorOutcome(2, null, "device_owned_by_other_account")
                }
                else -> {
                    DeviceGateway.recordCheckInFailure(context, "not_registered")
                    ErrorOutcome(6, null, "not_registered")
                }
            }

            httpResult.code == 429 -> {
                DeviceGateway.recordCheckInFailure(context, "rate_limited")
                // The server's retry-after value is passed up to the cycle result.
                ErrorOutcome(4, httpResult.retryAfterSeconds, "rate_limited")
            }

            else -> {
                Log.e("GatewayEngine", "Sync failed: HTTP ${httpResult.code}")
                // Any other status, such as 500, is recorded as "http_500".
                DeviceGateway.recordCheckInFailure(context, "http_${httpResult.code}")
                ErrorOutcome(6, null, "http_${httpResult.code}")
            }
        }
    }

    suspend fun runSyncCycle(context: Context, wakeLock: OutboxLifecycle): CycleResult {
        // Outbox upkeep runs at most once every five minutes
        val now = System.currentTimeMillis()
        // lastReconcileAt is held only in memory, so the first cycle after process start always
        // runs maintenance.
        if (now - lastReconcileAt > 300_000L) {
            lastReconcileAt = now
            // Runs before the block checks, so upkeep happens even when syncing is blocked.
            OutboxManager.reconcile(context)
        }
        getSyncBlockReason(context)?.let { reason ->
            GatewayStatusHub.refresh(context)
            // The first boolean is true only for "signed_out" and "device_owned_by_other_account".
            return CycleResult(0, 0, reason, null, null, reason == "signed_out" || reason == "device_owned_by_other_account", false, 0)
        }
        if (!isNetworkAvailable(context)) {
            context.applicationContext.getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE).edit().putLong("last_check_in_at", System.currentTimeMillis()).putBoolean("last_check_in_ok", false).putString("last_error", "no_network").apply()
            GatewayStatusHub.refresh(context)
            return CycleResult(0, 0, null, "no_network", null, false, false, 0)
        }
        // Reloaded before the fetch limit below reads rateLimitState.
        GatewaySender.reloadRateLimit(context)

        var received = 0
        var errorCode: String? = null
        var retryAfterSeconds: Long? = null
        var batchFull = false

        val hasBacklog = OutboxDatabase.holder.database(context).outboxDao().pendingCount() > 0
        // Claims only when nothing is pending and quota remains; otherwise the check-in is
        // recorded as successful without contacting the server.
        if (!hasBacklog && GatewaySender.remainingSystemQuota(context) > 0) {
            val state = GatewaySender.rateLimitState
            val interval = state.refillIntervalMs
            val burst = state.maxTokens
            val quotaLeft = GatewaySender.remainingSystemQuota(context)
            // Claim about as many messages as the rate limit allows in eight minutes, within the quota, 1..20
            val fetchLimit = minOf(480_000L / interval.coerceAtLeast(1L) + burst.coerceAtLeast(1), quotaLeft.toLong()).coerceIn(1L, 20L).toInt()
            val outcome = syncWithServer(context, fetchLimit, allowReregister = true)
            when (outcome) {
                is OkOutcome -> {
                    received = outcome.count
                    // A batch that filled the limit hints that more messages are waiting
                    // server-side.
                    batchFull = outcome.claimed >= fetchLimit
                }

                is ErrorOutcome -> {
                    errorCode = outcome.code
                    retryAfterSeconds = outcome.retryAfterSeconds
                    // A stopping error returns before drainOutbox, so nothing is sent this cycle.
                    if (outcome.stop) return CycleResult(0, 0, null, errorCode, null, true, false, 0)
                }
            }
        } else {
            context.applicationContext.getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE).edit().putLong("last_check_in_at", System.currentTimeMillis()).putBoolean("last_check_in_ok", true).remove("last_error").apply()
        }
        // Runs after a non-stopping fetch error too, so rows already stored still go out.
        val sent = drainOutbox(context, wakeLock)
        if (received > 0 || sent > 0) lastActivityAt = System.currentTimeMillis()
        GatewayStatusHub.refresh(context)
        return CycleResult(received, sent, null, errorCode, retryAfterSeconds, false, batchFull, 0)
    }

    suspend fun runSyncExclusive(context: Context, wakeLock: OutboxLifecycle): CycleResult {
        if (!syncMutex.tryLock()) return CycleResult(0, 0, "busy", null, null, false, false, 0)
        // finally unlocks the mutex even when the cycle throws or is cancelled.
        return try { runSyncCycle(context.applicationContext, wakeLock) } finally { syncMutex.unlock() }
    }

    /**
     * Returns the number of successful sends; each pass rechecks the block reason, renews leases
     * and checks the quota before taking the first ready row.
     */
    suspend fun drainOutbox(context: Context, wakeLock: OutboxLifecycle): Int {
        val dao = OutboxDatabase.holder.database(context).outboxDao()
        var sent = 0
        var claimedWake = false
        try {
            while (true) {
                if (getSyncBlockReason(context) != null) break
                DeviceGateway.renewLeases(context)
                val remaining = GatewaySender.remainingSystemQuota(context)
                if (remaining <= 0) break
                val row = dao.rowsReady(System.currentTimeMillis()).firstOrNull() ?: break
                // The wake lock is taken once, before the first message is sent
                if (!claimedWake) { wakeLock.acquire(); claimedWake = true; wakeLockHeld = true; GatewayStatusHub.refresh(context) }
                val delay = GatewaySender.rateLimitState.reserveDelay()
                // Suspends for the rate limiter's reserved delay; cancellation here still reaches
                // the finally block.
                if (delay > 0) kotlinx.coroutines.delay(delay)
                // A failed send ends the loop only when the row is back in "received" state;
                // otherwise the next ready row is tried.
                if (GatewaySender.send(context, row)) sent++ else if (dao.getById(row.id)?.state == "received") break
            }
        } finally {
            // Release happens only if acquire ran, and the flag is cleared first.
            if (claimedWake) {
                wakeLockHeld = false
                wakeLock.release()
            }
        }
        return sent
    }

}
