/*
 * Pairs a possibly null SMS address with its thread id. MmsNotifications.getSmsAddressAndThread
 * returns it, and the send tasks read it before broadcasting.
 */
package app.send.tracker;

import kotlin.jvm.internal.Intrinsics;

public final class MessageRow {
    public final String address;
    public final long threadId;

    public MessageRow(String address, long threadId) {
        this.address = address;
        this.threadId = threadId;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MessageRow)) {
            return false;
        }
        MessageRow messageRow = (MessageRow) obj;
        return Intrinsics.areEqual(this.address, messageRow.address) && this.threadId == messageRow.threadId;
    }

    public final int hashCode() {
        String address = this.address;
        // A null address hashes as 0, matching equals, which treats two null addresses as equal.
        return Long.hashCode(this.threadId) + ((address == null ? 0 : address.hashCode()) * 31);
    }

    public final String toString() {
        return "MessageRow(address=" + this.address + ", threadId=" + this.threadId + ")";
    }
}
