package store

/** Lets a migration rewrite the stored data (TaskSuspendLambda kind 9). */
interface MigrationApi {
    suspend fun updateData(transform: suspend (Any?) -> Any?): Any?
}
