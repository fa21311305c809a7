// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package constraints

/** Watches one constraint through its [tracker] (TaskSuspendLambda kind 13). */
class ConstraintController(val tracker: ConstraintTracker)

/** Reads a system state and tells its listeners when it changes. */
abstract class ConstraintTracker {
    val lock = Any()
    val listeners = LinkedHashSet<ConstraintListener>()
    var currentState: Any? = null

    abstract fun readSystemState(): Any?

    abstract fun startTracking()
}
