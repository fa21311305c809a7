/*
 * Value object for one conversation thread row: the thread id, the date, the message count, the
 * list of recipient ids, the snippet text and the snippet's charset id. equals and hashCode use
 * every field and compare the recipient list by content, so rows with the same data match as map
 * keys or set members.
 */
package messages;

import unnamed.HashUtil;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ThreadRow {
    public final long threadId;
    public final long date;
    public final int count;
    public final ArrayList<Long> recipientIds;
    public final String snippet;
    public final int snippetCharset;

    public ThreadRow(long threadId, long date, int count, ArrayList<Long> recipientIds, String snippet, int snippetCharset) {
        this.threadId = threadId;
        this.date = date;
        this.count = count;
        this.recipientIds = recipientIds;
        this.snippet = snippet;
        this.snippetCharset = snippetCharset;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ThreadRow)) return false;
        ThreadRow o = (ThreadRow) other;
        if (this.threadId != o.threadId || this.date != o.date || this.count != o.count || !this.recipientIds.equals(o.recipientIds) || !Intrinsics.areEqual(this.snippet, o.snippet) || this.snippetCharset != o.snippetCharset)
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Each field's hash is folded in declaration order with a multiplier of 31 between steps;
        // a null snippet contributes 0.
        int hash = Long.hashCode(this.threadId) * 31;
        int hashWithDate = HashUtil.hashLong(this.date, hash, 31);
        int hashWithCount = HashUtil.hashInt(this.count, hashWithDate, 31);
        int hashWithRecipients = (this.recipientIds.hashCode() + hashWithCount) * 31;
        String snippet = this.snippet;
        int hashWithSnippet = (hashWithRecipients + (snippet == null ? 0 : snippet.hashCode())) * 31;
        return Integer.hashCode(this.snippetCharset) + hashWithSnippet;
    }

    @Override
    public final String toString() {
        // recipientIds prints through the list's own toString; for example, ids 3 and 5 appear as
        // recipientIds=[3, 5].
        return "Row(threadId=" + this.threadId + ", date=" + this.date + ", count=" + this.count + ", recipientIds=" + this.recipientIds + ", snippet=" + this.snippet + ", snippetCharset=" + this.snippetCharset + ")";
    }
}
