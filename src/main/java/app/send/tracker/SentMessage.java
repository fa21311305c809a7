/*
 * Value record of a sent message, holding its row id, thread id, a non-null address and its part
 * count, and compared by all four fields.
 */
package app.send.tracker;

import kotlin.jvm.internal.Intrinsics;

import unnamed.HashUtil;

public final class SentMessage {

    public final long id;

    public final String address;

    public final int parts;

    public final long threadId;

    public SentMessage(long id, long threadId, String address, int parts) {
        // A null address fails here, so address is never null after construction.
        Intrinsics.checkNotNullParameter(address, "address");
        this.id = id;
        this.threadId = threadId;
        this.address = address;
        this.parts = parts;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SentMessage)) {
            return false;
        }
        SentMessage sentMessage = (SentMessage) obj;
        return this.id == sentMessage.id && this.threadId == sentMessage.threadId && Intrinsics.areEqual(this.address, sentMessage.address) && this.parts == sentMessage.parts;
    }

    public final int hashCode() {
        int idHash = Long.hashCode(this.id);
        // Chains the id, thread id, address and part count hashes with factor 31, using the same
        // fields that equals compares.
        return Integer.hashCode(this.parts) + HashUtil.hashString(this.address, HashUtil.hashLong(this.threadId, idHash * 31, 31), 31);
    }

    public final String toString() {
        return "SentMessage(id=" + this.id + ", threadId=" + this.threadId + ", address=" + this.address + ", parts=" + this.parts + ")";
    }
}
