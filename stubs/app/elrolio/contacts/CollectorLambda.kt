// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package app.elrolio.contacts

import collect.CollectTarget
import kotlinx.coroutines.flow.FlowCollector

/** The collector of TaskSuspendLambda kind 0: passes each value on to [target]. */
class CollectorLambda(val kind: Int, private val target: CollectTarget) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        target.accept(value)
    }
}
