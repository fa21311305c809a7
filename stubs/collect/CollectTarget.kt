// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package collect

/** Receives each value that TaskSuspendLambda kind 0 collects from a flow. */
fun interface CollectTarget {
    suspend fun accept(value: Any?)
}
