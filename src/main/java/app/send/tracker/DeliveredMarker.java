/*
 * Applies one delivery report for one message part to a stored SendAggregate and returns the
 * updated copy, which SendTracker.transform then saves or drops.
 */
package app.send.tracker;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DeliveredMarker implements Function1 {
    public final int partIndex;
    public final SendStatus status;

    public DeliveredMarker(int partIndex, SendStatus status) {
        this.partIndex = partIndex;
        this.status = status;
    }

    @Override
    public final Object invoke(Object obj) {
        SendAggregate sendAggregate = (SendAggregate) obj;
        Intrinsics.checkNotNullParameter(sendAggregate, "it");
        // Switches on SendStatus ordinals: PENDING leaves the aggregate as is, COMPLETE records
        // the part and FAILED flags delivery as failed.
        switch (this.status.ordinal()) {
            case 0:
                return sendAggregate;
            case 1:
                Set set = sendAggregate.deliveredParts;
                Integer partIndex = this.partIndex;
                Intrinsics.checkNotNullParameter(set, "<this>");
                // Builds a new set instead of changing the stored one; a repeated report for the
                // same part index adds nothing, so the delivered count stays right.
                LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(set.size() + 1));
                linkedHashSet.addAll(set);
                linkedHashSet.add(partIndex);
                // Mask 111 clears only bit 16, so only deliveredParts is replaced.
                return SendAggregate.copy$default(sendAggregate, null, 0, linkedHashSet, 111);
            case 2:
                // Mask 95 clears only bit 32, which sets deliveryFailed to true.
                return SendAggregate.copy$default(sendAggregate, null, 0, null, 95);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
