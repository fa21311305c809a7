/*
 * Applies one part's send result to a SendAggregate: a success adds the part index to sentParts,
 * and a failure sets sendFailed and keeps an error code.
 */
package app.send.tracker;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SentMarker implements Function1 {
    public final boolean sent;
    public final int failCode;
    public final int partIndex;

    public SentMarker(int partIndex, int errorCode, boolean sent) {
        this.partIndex = partIndex;
        this.sent = sent;
        this.failCode = errorCode;
    }

    @Override
    public final Object invoke(Object obj) {
        SendAggregate sendAggregate = (SendAggregate) obj;
        Intrinsics.checkNotNullParameter(sendAggregate, "it");
        boolean sent = this.sent;
        int code = sent ? 0 : this.failCode;
        if (sent) {
            Set set = sendAggregate.sentParts;
            Integer partIndex = this.partIndex;
            Intrinsics.checkNotNullParameter(set, "<this>");
            LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(set.size() + 1));
            linkedHashSet.addAll(set);
            linkedHashSet.add(partIndex);
            // Mask 125 clears only bit 2, so only sentParts is replaced; a repeated success for
            // the same part leaves the count unchanged.
            return SendAggregate.copy$default(sendAggregate, linkedHashSet, 0, null, 125);
        }
        int existingCode = sendAggregate.errorCode;
        // Mask 115 clears bits 4 and 8, so sendFailed becomes true and the first non-zero code
        // sticks: with 5 stored, a later failure with 7 keeps 5.
        return SendAggregate.copy$default(sendAggregate, null, existingCode != 0 ? existingCode : code, null, 115);
    }
}
