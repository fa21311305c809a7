// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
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
