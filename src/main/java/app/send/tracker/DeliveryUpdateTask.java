/*
 * Handles one delivery report for one part. It updates the tracked SendAggregate through
 * SendTracker.transform with a DeliveredMarker, writes the resulting delivery status to the SMS
 * row in the Telephony provider and broadcasts the change. Then, when a job is attached, it passes
 * the same report to the outbox. The SMS step runs only for a positive message id with a stored
 * record; the outbox step runs either way.
 */
package app.send.tracker;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import app.elrolio.app.send.SendResultReceiver;

import app.elrolio.bridge2.MessageBroadcaster;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import app.elrolio.messaging.MmsNotifications;

import app.gateway.outbox.DeliveryUpdate;
import app.gateway.outbox.OutboxManager;
import app.gateway.outbox.OutboxRef;

public final class DeliveryUpdateTask implements Function0 {
    public final Context context;
    public final long messageId;
    public final OutboxRef job;
    public final int partIndex;
    public final SendStatus status;

    public DeliveryUpdateTask(long messageId, SendResultReceiver callback, Context context, int partIndex, SendStatus status, OutboxRef job) {
        this.messageId = messageId;
        this.context = context;
        this.partIndex = partIndex;
        this.status = status;
        this.job = job;
    }

    @Override
    public final Object invoke() {
        if (this.messageId > 0) {
            Context context = this.context;
            SendAggregate sendAggregateTransform = SendTracker.transform(context, this.messageId, new DeliveredMarker(this.partIndex, this.status));
            if (sendAggregateTransform != null) {
                // Failure wins over counts; otherwise having all parts delivered means COMPLETE.
                // With partCount 3 and parts {0, 1} delivered the status is PENDING, and a report
                // for part 2 makes it COMPLETE.
                SendStatus deliveryStatus = sendAggregateTransform.deliveryFailed ? SendStatus.FAILED : sendAggregateTransform.deliveredParts.size() >= sendAggregateTransform.partCount ? SendStatus.COMPLETE : SendStatus.PENDING;
                Uri uriWithAppendedId = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, this.messageId);
                Intrinsics.checkNotNullExpressionValue(uriWithAppendedId, "withAppendedId(...)");
                ContentValues contentValues = new ContentValues();
                contentValues.put("status", Integer.valueOf(deliveryStatus.code));
                // The status column is written on every report, PENDING included, even when
                // transform has just removed the record.
                context.getContentResolver().update(uriWithAppendedId, contentValues, null, null);
                // The lookup may return null; the broadcast then gets a null address and thread id
                // -1.
                MessageRow smsAddressAndThread = MmsNotifications.getSmsAddressAndThread(context, this.messageId);
                // Always broadcast as the sent type, since delivery reports only follow sent messages.
                MessageBroadcaster.broadcastMessageChanged(context, smsAddressAndThread != null ? smsAddressAndThread.address : null, null, Telephony.Sms.MESSAGE_TYPE_SENT, smsAddressAndThread != null ? smsAddressAndThread.threadId : -1L);
            }
        }
        OutboxRef outboxRef = this.job;
        if (outboxRef != null) {
            OutboxManager.applyReport(this.context, outboxRef.outboxId, new DeliveryUpdate(outboxRef, this.partIndex, this.status));
        }
        return Unit.INSTANCE;
    }
}
