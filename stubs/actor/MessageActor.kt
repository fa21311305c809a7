// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package actor

/**
 * A queue drained by one consumer (TaskSuspendLambda kind 12): [remaining] counts the pending
 * messages (an AtomicInt), [scope] is the CoroutineScope, [consumer] the TaskSuspendLambda that
 * takes each message and [queue] the ReceiveChannel holding them.
 */
class MessageActor(
    val remaining: Any,
    val scope: Any,
    val consumer: Any,
    val queue: Any,
)
