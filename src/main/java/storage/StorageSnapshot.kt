package storage

/** The stored data handed to a TaskSuspendLambda kind 8 block. */
class StorageSnapshot
