// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package store

/** The current stored [value] (TaskSuspendLambda kind 10 hands it to its block). */
class StoreState(val value: Any?)
