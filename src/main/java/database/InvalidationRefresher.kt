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
