package app.elrolio.app.gateway

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import app.elrolio.bridge2.GatewayHelper
import app.gateway.outbox.CycleResult
import app.gateway.outbox.DeviceGateway
import app.gateway.outbox.GatewayEngine
import app.gateway.outbox.GatewayNotificationBuilder
import app.gateway.outbox.GatewayServiceTask
import app.gateway.outbox.GatewayStatusHub
import app.gateway.outbox.GatewayTriggers
import app.gateway.outbox.OutboxLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Foreground service that keeps the gateway syncing while it is enabled: it runs sync cycles in a
 * loop, waking early on [wake], and shows the gateway notification with Pause/Resume.
 */
class GatewayService : Service() {

    /** Conflated: any number of wakes while a cycle runs cause one more cycle. */
    @JvmField val trigger = Channel<Unit>(Channel.CONFLATED)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private lateinit var wakeLock: ServiceWakeLock

    /** Starts the next sync cycle now instead of after the poll interval. */
    fun wake() {
        trigger.trySend(Unit)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        instance = this
        wakeLock = ServiceWakeLock(this)
        // The foreground notification needs its channel on API 26+.
        GatewayHelper.createChannels(this)
        startForeground(NOTIFICATION_ID, GatewayNotificationBuilder.instance.buildNotification(this, GatewayStatusHub.latest))
        scope.launch { GatewayServiceTask(this@GatewayService, 0).invoke(this) }
        GatewayStatusHub.start(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> DeviceGateway.setPaused(this, true)
            ACTION_RESUME -> {
                DeviceGateway.setPaused(this, false)
                GatewayTriggers.requestSync(this, "resume")
            }
        }
        // Nothing to do while signed out or switched off.
        if (!GatewayHelper.hasToken(this) || !DeviceGateway.isForegroundServiceEnabled(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        instance = null
        scope.cancel()
        // The send loop releases it too when it is cancelled; this covers a loop still blocked.
        wakeLock.release()
        GatewayStatusHub.start(this)
        super.onDestroy()
    }

    /** Re-posts the foreground notification from the latest status (Pause or Resume follows it). */
    fun refreshForegroundState() {
        val notification = GatewayNotificationBuilder.instance.buildNotification(this, GatewayStatusHub.latest)
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Runs sync cycles until cancelled or a cycle says stop (signed out, unauthorized, owned by
     * another account). Between cycles: heartbeat when due and lease renewal, then a wait that a
     * [wake] cuts short: none after a full batch, Retry-After when rate limited, else the poll
     * interval (short enough that the status stays "online").
     */
    suspend fun runCycleLoop() {
        while (currentCoroutineContext().isActive) {
            val result: CycleResult? = try {
                GatewayEngine.runSyncExclusive(this, wakeLock)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("GatewayService", "Sync cycle failed", e)
                null
            }
            if (result != null && result.stop) {
                stopSelf()
                return
            }
            try {
                DeviceGateway.heartbeatIfDue(this)
                DeviceGateway.renewLeases(this)
            } catch (e: Exception) {
                Log.e("GatewayService", "Heartbeat or lease renewal failed", e)
            }
            val retryAfterSeconds = result?.retryAfterSeconds
            val waitMs = when {
                result != null && result.batchFull && result.error == null -> 0L
                retryAfterSeconds != null -> retryAfterSeconds * 1000L
                else -> POLL_INTERVAL_MS
            }
            if (waitMs > 0L) {
                withTimeoutOrNull(waitMs) { GatewayServiceTask(this@GatewayService, 1).invoke(this) }
            }
        }
    }

    /** A partial wake lock held while the outbox is being sent (GatewayEngine.drainOutbox). */
    private class ServiceWakeLock(context: Context) : OutboxLifecycle {
        private val lock: PowerManager.WakeLock? =
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager?)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elrolio:gateway-send")
                ?.apply { setReferenceCounted(false) }

        /** Acquires the lock; the timeout frees it should a release be missed. */
        override fun acquire() {
            lock?.acquire(WAKE_LOCK_TIMEOUT_MS)
        }

        override fun release() {
            if (lock?.isHeld == true) lock.release()
        }
    }

    companion object {
        const val ACTION_PAUSE = "app.elrolio.full.gateway.PAUSE"
        const val ACTION_RESUME = "app.elrolio.full.gateway.RESUME"
        const val NOTIFICATION_ID = 2001
        /** Between cycles when nothing else says otherwise; below the 3 min "online" window. */
        const val POLL_INTERVAL_MS = 60_000L
        const val WAKE_LOCK_TIMEOUT_MS = 10 * 60_000L

        @JvmField @Volatile var running = false
        @JvmField @Volatile var instance: GatewayService? = null
    }
}
