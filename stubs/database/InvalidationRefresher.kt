// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package database

/** Refreshes the invalidated tables (TaskSuspendLambda kind 2). */
interface InvalidationRefresher {
    suspend fun refreshInvalidation()

    companion object {
        suspend fun refresh(refresher: InvalidationRefresher) {
            refresher.refreshInvalidation()
        }
    }
}
