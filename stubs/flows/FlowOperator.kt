// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package flows

import kotlinx.coroutines.flow.Flow

/** An operator over an upstream [flow] (TaskSuspendLambda kind 4 collects it). */
class FlowOperator(val flow: Flow<Any?>)
