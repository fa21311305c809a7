// Stand-in: a minimal type for a library internal that only the kept, unreached
// library fragments of the first commit name; just the members they call.
package store

/** One queued operation that StoreCore applies. */
interface StoreOperation
