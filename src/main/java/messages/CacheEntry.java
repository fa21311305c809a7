/*
 * Immutable value that pairs a looked-up name, which may be null, with the millisecond time it was
 * stored. equals and hashCode both use the name and the timestamp, so two entries match only when
 * both agree.
 */
package messages;

import kotlin.jvm.internal.Intrinsics;

public final class CacheEntry {
    public final String name;
    public final long timestamp;

    public CacheEntry(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CacheEntry)) return false;
        CacheEntry o = (CacheEntry) other;
        if (!Intrinsics.areEqual(this.name, o.name)) return false;
        return this.timestamp == o.timestamp;
    }

    public final int hashCode() {
        // A null name hashes as 0, which is consistent with Intrinsics.areEqual treating two null
        // names as equal.
        int h = (this.name == null ? 0 : this.name.hashCode()) * 31;
        return Long.hashCode(this.timestamp) + h;
    }

    public final String toString() {
        return "Entry(name=" + this.name + ", at=" + this.timestamp + ")";
    }
}
