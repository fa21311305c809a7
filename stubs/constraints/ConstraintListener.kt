// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package constraints

import kotlinx.coroutines.channels.ProducerScope

/** Sends every new state of [controller]'s constraint into the producer [scope]. */
class ConstraintListener(val controller: ConstraintController, private val scope: ProducerScope<Any?>) {
    fun onConstraintChanged(state: Any?) {
        scope.trySend(state)
    }
}
