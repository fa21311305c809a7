package flows

import kotlinx.coroutines.flow.Flow

/** An operator over an upstream [flow] (TaskSuspendLambda kind 4 collects it). */
class FlowOperator(val flow: Flow<Any?>)
