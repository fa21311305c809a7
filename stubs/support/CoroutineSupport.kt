// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package support

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import store.MigrationApi

/** Coroutine helpers of TaskSuspendLambda kinds 9 and 13. */
object CoroutineSupport {
    /** Runs each migration (a `suspend (Any?) -> Any?` transform) through [api], in order. */
    @Suppress("UNCHECKED_CAST")
    suspend fun runMigrations(migrations: List<*>, api: MigrationApi) {
        for (migration in migrations) {
            api.updateData(migration as suspend (Any?) -> Any?)
        }
    }

    /** Suspends until [scope] closes, then runs [block]. */
    suspend fun awaitClose(scope: ProducerScope<*>, block: () -> Unit) {
        scope.awaitClose(block)
    }
}
