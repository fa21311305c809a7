// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package callbacks

import constraints.ConstraintController
import constraints.ConstraintListener

/** Unregisters [listener] from the controller's tracker when the producer scope closes (kind 13). */
class ControllerCallback(
    private val controller: ConstraintController,
    val kind: Int,
    private val listener: ConstraintListener,
) : () -> Unit {
    override fun invoke() {
        val tracker = controller.tracker
        synchronized(tracker.lock) {
            tracker.listeners.remove(listener)
        }
    }
}
