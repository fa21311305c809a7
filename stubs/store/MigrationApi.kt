// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package store

/** Lets a migration rewrite the stored data (TaskSuspendLambda kind 9). */
interface MigrationApi {
    suspend fun updateData(transform: suspend (Any?) -> Any?): Any?
}
