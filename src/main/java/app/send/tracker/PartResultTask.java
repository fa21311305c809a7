/*
 * Handles the send result for one message part. For a positive message id with a stored record, it
 * marks the part sent or failed through SendTracker.transform with a SentMarker. Only when that
 * changes the overall PartState does it move the SMS row to the sent or failed folder, broadcast
 * the change and, on failure, show a not-sent notification. Separately, when an outbox job is
 * attached, it picks a SimInfo for the result code, reads the retry cap from the stored settings
 * and hands both to OutboxManager.applyReport.
 */
package app.send.tracker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Telephony;

import app.elrolio.app.send.SendResultReceiver;

import app.elrolio.bridge2.MessageBroadcaster;

import common.FileSource;

import java.util.Iterator;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import app.elrolio.messaging.MmsNotifications;

import org.json.JSONObject;

import app.gateway.outbox.OutboxManager;
import app.gateway.outbox.OutboxRef;
import app.gateway.outbox.OutboxRowTransform;
import outbox.SimInfo;

import kotlin.ranges.RangesKt;

public final class PartResultTask implements Function0 {
    public final Context context;
    public final long messageId;
    public final OutboxRef job;
    public final int partIndex;
    public final int errorCode;
    public final int resultCode;

    public PartResultTask(long messageId, SendResultReceiver callback, Context context, int partIndex, int resultCode, int errorCode, OutboxRef job) {
        this.messageId = messageId;
        this.context = context;
        this.partIndex = partIndex;
        this.resultCode = resultCode;
        this.errorCode = errorCode;
        this.job = job;
    }

    @Override
    public final Object invoke() {
        long messageId = this.messageId;
        Context context = this.context;
        if (messageId > 0) {
            // Any result code other than RESULT_OK counts as a failure.
            boolean sent = this.resultCode == Activity.RESULT_OK;
            // The record is read here only to learn the state before the update; transform reads
            // and parses it again itself. A missing or unparsable record skips all SMS row work.
            String stored = context.getSharedPreferences("sms_send_tracker", Context.MODE_PRIVATE).getString("m" + messageId, null);
            SendAggregate sendAggregate;
            if (stored != null) {
                try {
                    sendAggregate = FileSource.parseSendAggregate(stored);
                } catch (Exception e) {
                    sendAggregate = null;
                }
            } else {
                sendAggregate = null;
            }
            if (sendAggregate != null) {
                // The result code is passed as the marker's error code, so a failed part stores it
                // in the aggregate when no earlier code is there.
                SendAggregate sendAggregateTransform = SendTracker.transform(context, messageId, new SentMarker(this.partIndex, this.resultCode, sent));
                // Rows change only on a state transition, so a part that leaves the message in
                // OUTBOX writes nothing. After a failure or a settled delivery the record is
                // removed, so later reports for that message find none.
                if (sendAggregateTransform != null && sendAggregateTransform.getState() != sendAggregate.getState()) {
                    ContentValues contentValues = new ContentValues();
                    int ordinal = sendAggregateTransform.getState().ordinal();
                    // A message still in the outbox is left untouched.
                    if (ordinal != 0) {
                        if (ordinal == 1) {
                            contentValues.put("type", Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT));
                        } else if (ordinal == 2) {
                            // Moves the row to the failed folder
                            // (Telephony.Sms.MESSAGE_TYPE_FAILED), with the failed status.
                            contentValues.put("type", Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED));
                            int code = this.errorCode;
                            // The errorCode given to this task is preferred; when it is 0, the
                            // code kept in the aggregate is written instead.
                            contentValues.put("error_code", Integer.valueOf(code == 0 ? sendAggregateTransform.errorCode : code));
                            contentValues.put("status", Integer.valueOf(Telephony.Sms.STATUS_FAILED));
                        } else {
                            throw new NoWhenBranchMatchedException();
                        }
                        Uri uriWithAppendedId = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
                        Intrinsics.checkNotNullExpressionValue(uriWithAppendedId, "withAppendedId(...)");
                        context.getContentResolver().update(uriWithAppendedId, contentValues, null, null);
                        MessageRow smsAddressAndThread = MmsNotifications.getSmsAddressAndThread(context, messageId);
                        // At this point getState is SENT or FAILED, since OUTBOX never reaches
                        // here.
                        int messageType = sendAggregateTransform.getState() == PartState.SENT ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_FAILED;
                        MessageBroadcaster.broadcastMessageChanged(context, smsAddressAndThread != null ? smsAddressAndThread.address : null, null, messageType, smsAddressAndThread != null ? smsAddressAndThread.threadId : -1L);
                        // The notification needs the thread and address, so it is skipped when the
                        // row lookup returns null.
                        if (sendAggregateTransform.getState() == PartState.FAILED && smsAddressAndThread != null) {
                            MmsNotifications.showMessageNotSent(smsAddressAndThread.threadId, context, smsAddressAndThread.address);
                        }
                    }
                }
            }
        }
        OutboxRef outboxRef = this.job;
        if (outboxRef != null) {
            boolean sent = this.resultCode == Activity.RESULT_OK;
            SimInfo simInfo;
            // On failure, the first SimInfo whose resultCode equals the result code, other
            // than UNKNOWN, is chosen. If none matches, UNKNOWN is used. It is null when sent.
            if (!sent) {
                SimInfo found = null;
                Iterator it = SimInfo.all.iterator();
                while (it.hasNext()) {
                    SimInfo candidate = (SimInfo) it.next();
                    if (candidate.resultCode == this.resultCode && candidate != SimInfo.UNKNOWN) {
                        found = candidate;
                        break;
                    }
                }
                simInfo = found == null ? SimInfo.UNKNOWN : found;
            } else {
                simInfo = null;
            }
            // This value is used when the settings are missing, have no sending object or fail to
            // parse; any exception while reading leaves it in place.
            int retryCap = 3;
            try {
                SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                String settingsJson = sharedPreferences.getString("flutter.settings", null);
                if (settingsJson == null) {
                    // A missing entry parses as an empty object, which has no sending key, so the
                    // default of 3 stands.
                    settingsJson = "{}";
                }
                JSONObject settings = new JSONObject(settingsJson);
                JSONObject sending = settings.optJSONObject("sending");
                if (sending != null) {
                    if (sending.optBoolean("retryOnFail", true)) {
                        // Attempts are retries plus the first try. The default maxRetries of 2
                        // gives 3, passed to RangesKt.coerceIn with bounds 1 and 6.
                        retryCap = RangesKt.coerceIn(sending.optInt("maxRetries", 2) + 1, 1, 6);
                    } else {
                        // With retryOnFail false, only the first attempt is allowed.
                        retryCap = 1;
                    }
                }
            } catch (Exception ignored) {
            }
            // The outbox gets the same part index and result as the SMS row, along with the SIM
            // choice and retry cap computed above.
            OutboxManager.applyReport(context, outboxRef.outboxId, new OutboxRowTransform(outboxRef, this.partIndex, sent, simInfo, retryCap));
        }
        return Unit.INSTANCE;
    }
}
