package app.gateway.outbox

import app.elrolio.app.gateway.GatewayService
import kotlinx.coroutines.CoroutineScope

/** Work run for [GatewayService]: kind 0 runs its cycle loop, any other kind waits for the next trigger. */
public class GatewayServiceTask(
    private val service: GatewayService,
    private val kind: Int,
) {
    public suspend operator fun invoke(scope: CoroutineScope) {
        // Any other kind takes one trigger from service.trigger and then returns.
        when (kind) {
            0 -> service.runCycleLoop()
            else -> service.trigger.receive()
        }
    }

}
