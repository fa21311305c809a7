package flows

import kotlinx.coroutines.channels.ProducerScope

/** A flow that sends its values into a producer scope (TaskSuspendLambda kind 3). */
interface ChannelFlowSource {
    suspend fun collectTo(scope: ProducerScope<Any?>)
}
