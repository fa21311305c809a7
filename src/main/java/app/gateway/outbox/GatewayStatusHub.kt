package app.gateway.outbox

import android.content.Context
import android.util.Log
import app.elrolio.app.gateway.GatewayService
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps the latest gateway status and hands every new one to the listeners (the Flutter status
 * stream) and to the running service's notification.
 */
object GatewayStatusHub {
    @JvmField val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Thread-safe: listeners are added and removed on the main thread while refresh iterates. */
    @JvmField val listeners: MutableSet<Function1<GatewayStatusSnapshot, Unit>> = CopyOnWriteArraySet()

    /** The snapshot of the last successful refresh, or null before the first one. */
    @JvmField @Volatile var latest: GatewayStatusSnapshot? = null

    private val refreshQueued = AtomicBoolean(false)

    /**
     * Returns at once; the refresh runs in [scope]. A burst of calls made before the queued refresh
     * starts is served by that one refresh.
     */
    @JvmStatic fun start(context: Context) {
        val appContext = context.applicationContext
        if (!refreshQueued.compareAndSet(false, true)) return
        scope.launch {
            refreshQueued.set(false)
            refresh(appContext)
        }
    }

    /** Blocking: builds a new snapshot, keeps it, notifies everyone and returns it (null on failure). */
    @JvmStatic fun refresh(context: Context): GatewayStatusSnapshot? {
        val snapshot = try {
            DeviceGateway.getStatusSnapshot(context.applicationContext)
        } catch (e: Exception) {
            Log.e("GatewayStatusHub", "Could not build the gateway status", e)
            return null
        }
        latest = snapshot
        for (listener in listeners) {
            try {
                listener(snapshot)
            } catch (e: Exception) {
                Log.e("GatewayStatusHub", "Status listener failed", e)
            }
        }
        GatewayService.instance?.refreshForegroundState()
        return snapshot
    }
}
