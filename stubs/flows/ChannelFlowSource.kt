// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package flows

import kotlinx.coroutines.channels.ProducerScope

/** A flow that sends its values into a producer scope (TaskSuspendLambda kind 3). */
interface ChannelFlowSource {
    suspend fun collectTo(scope: ProducerScope<Any?>)
}
