/*
 * Turns SMS sent and delivered broadcasts into background tracker tasks. Each intent's data URI
 * carries the message id as its host and the part index as its last path segment. It can also
 * carry an outbox id and an attempt number in the o and a query parameters. A sent broadcast
 * passes the raw result code and the errorCode extra to PartResultTask. A delivered broadcast
 * first maps the status report to COMPLETE, PENDING or FAILED and passes that status to
 * DeliveryUpdateTask.
 */
package app.elrolio.app.send;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;

import kotlin.collections.CollectionsKt;

import java.util.List;

import app.gateway.outbox.OutboxRef;

import kotlin.text.StringsKt;

import app.send.tracker.DeliveryUpdateTask;
import app.send.tracker.PartResultTask;
import app.send.tracker.SendStatus;

import app.elrolio.bridge2.BackgroundExecutor;

public final class SendResultReceiver extends BroadcastReceiver {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Uri data;
        String host;
        Long parsedId;
        Integer parsedPart;
        // A missing URI or host, or a non-numeric host, ends handling with nothing scheduled. For
        // example, a host of "42" gives message id 42, while "abc" is ignored.
        if ((data = intent.getData()) != null && (host = data.getHost()) != null && (parsedId = StringsKt.toLongOrNull(host)) != null) {
            long messageId = parsedId.longValue();
            List<String> pathSegments = data.getPathSegments();
            String lastSegment = (String) CollectionsKt.lastOrNull(pathSegments);
            // The last path segment must parse as an int: a path ending in /2 gives part index 2,
            // and anything else drops the broadcast.
            if (lastSegment != null && (parsedPart = StringsKt.toIntOrNull(lastSegment)) != null) {
                int partIndex = parsedPart.intValue();
                String outboxIdParam = data.getQueryParameter("o");
                OutboxRef outboxRef = null;
                // outboxRef is set only when both o and a parse. A missing or malformed value
                // leaves it null, and the update still goes ahead without an outbox link.
                if (outboxIdParam != null) {
                    Long parsedOutboxId = StringsKt.toLongOrNull(outboxIdParam);
                    if (parsedOutboxId != null) {
                        long outboxId = parsedOutboxId.longValue();
                        String attemptParam = data.getQueryParameter("a");
                        if (attemptParam != null) {
                            Integer parsedAttempt = StringsKt.toIntOrNull(attemptParam);
                            if (parsedAttempt != null) {
                                int attempt = parsedAttempt.intValue();
                                outboxRef = new OutboxRef(outboxId, attempt);
                            } else {
                                outboxRef = null;
                            }
                        } else {
                            outboxRef = null;
                        }
                    } else {
                        outboxRef = null;
                    }
                }
                // The result code is read once and used by both the sent and delivered branches.
                int resultCode = getResultCode();
                String action = intent.getAction();
                if (action != null) {
                    int hashCode = action.hashCode();
                    // The hash comparison selects the branch and equals() confirms the action, so
                    // an unknown action schedules nothing.
                    if (hashCode != -552358428) {
                        if (hashCode == 680106392 && action.equals("app.elrolio.full.action.SMS_DELIVERED")) {
                            byte[] pdu = intent.getByteArrayExtra("pdu");
                            String format = intent.getStringExtra("format");
                            SendStatus failedStatus = SendStatus.FAILED;
                            SendStatus deliveryStatus = SendStatus.COMPLETE;
                            // With no status-report PDU, only RESULT_OK counts as delivered;
                            // any other code marks the message FAILED.
                            if (pdu == null) {
                                if (resultCode != Activity.RESULT_OK) {
                                    deliveryStatus = failedStatus;
                                }
                            } else {
                                SmsMessage smsMessage = null;
                                try {
                                    smsMessage = SmsMessage.createFromPdu(pdu, format);
                                } catch (Exception ignored) {
                                }
                                // An unparseable report, whether it threw or returned null, leaves
                                // the status PENDING rather than failing the message.
                                if (smsMessage == null) {
                                    deliveryStatus = SendStatus.PENDING;
                                } else {
                                    int status = smsMessage.getStatus();
                                    if ("3gpp2".equals(format)) {
                                        // CDMA keeps the error class in bits 24-25 of the status
                                        int errorClass = status >> 24 & 3;
                                        if (errorClass == 0) {
                                            deliveryStatus = SendStatus.COMPLETE;
                                        } else if (errorClass == 2) {
                                            deliveryStatus = SendStatus.PENDING;
                                        } else {
                                            deliveryStatus = failedStatus;
                                        }
                                    } else if (status < 0) {
                                        deliveryStatus = SendStatus.PENDING;
                                    } else if (status >= 32) {
                                        // 32..63 is a temporary error, anything above is permanent
                                        if (status < 64) {
                                            deliveryStatus = SendStatus.PENDING;
                                        } else {
                                            deliveryStatus = failedStatus;
                                        }
                                    } else {
                                        // Statuses 0 through 31 count as delivered, e.g. status 0
                                        // maps to COMPLETE.
                                        deliveryStatus = SendStatus.COMPLETE;
                                    }
                                }
                            }
                            // The mapped status and the optional outboxRef are handed to
                            // DeliveryUpdateTask through BackgroundExecutor.runAsync with this
                            // receiver.
                            BackgroundExecutor.runAsync(this, "SendResultReceiver", new DeliveryUpdateTask(messageId, this, context, partIndex, deliveryStatus, outboxRef));
                        }
                    } else if (action.equals("app.elrolio.full.action.SMS_SENT")) {
                        // A missing errorCode extra is passed as 0, alongside the raw result code,
                        // so PartResultTask gets both values for this part.
                        BackgroundExecutor.runAsync(this, "SendResultReceiver", new PartResultTask(messageId, this, context, partIndex, resultCode, intent.getIntExtra("errorCode", 0), outboxRef));
                    }
                }
            }
        }
    }
}
