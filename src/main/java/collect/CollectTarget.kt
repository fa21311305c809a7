package collect

/** Receives each value that TaskSuspendLambda kind 0 collects from a flow. */
fun interface CollectTarget {
    suspend fun accept(value: Any?)
}
