package store

/** The current stored [value] (TaskSuspendLambda kind 10 hands it to its block). */
class StoreState(val value: Any?)
