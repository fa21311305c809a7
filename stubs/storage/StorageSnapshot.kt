// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package storage

/** The stored data handed to a TaskSuspendLambda kind 8 block. */
class StorageSnapshot
