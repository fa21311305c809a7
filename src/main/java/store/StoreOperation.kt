package store

/** One queued operation that StoreCore applies. */
interface StoreOperation
