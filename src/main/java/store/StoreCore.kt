package store

/** Applies queued operations to the stored data (TaskSuspendLambda kind 11). */
interface StoreCore {
    suspend fun handle(operation: StoreOperation)

    companion object {
        suspend fun process(core: StoreCore, operation: StoreOperation) {
            core.handle(operation)
        }
    }
}
