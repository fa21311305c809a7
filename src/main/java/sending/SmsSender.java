/*
 * Sends text messages through SmsManager in two ways. sendSms, allowed only for the default SMS
 * app, first writes a pending outbox row to the Telephony provider and reads its thread id. It
 * then prunes stale send-tracker entries, saves a fresh one, and attaches a sent and a delivery
 * PendingIntent to each part, whose data URI carries the row id, part index and outbox ref. A
 * rejected send marks the row failed, drops its tracker entry and fails the ref before the change
 * broadcast, while sendSmsOnSubscription skips the provider and tracker and attaches intents only
 * when a ref is given.
 */
package sending;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

import app.elrolio.app.send.SendResultReceiver;

import db.DbUtil;

import app.gateway.outbox.OutboxManager;
import app.gateway.outbox.OutboxRef;

import common.FileSource;

import app.elrolio.bridge2.GatewayHelper;
import app.elrolio.bridge2.MessageBroadcaster;
import app.elrolio.bridge2.SmsUtils;

import app.send.tracker.SendAggregate;
import app.send.tracker.SendStateException;
import app.send.tracker.SendTracker;
import app.send.tracker.SentMessage;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.IntRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SmsSender {
    public static Intent createSendIntent(Context context, String action, long messageId, int partIndex, OutboxRef ref) {
        String query;
        if (ref == null || (query = "?o=" + ref.outboxId + "&a=" + ref.attempt) == null) {
            query = "";
        }
        // Callers here pass request code 0 to getBroadcast, so this per-message, per-part data URI
        // is what keeps each part's PendingIntent from matching another's.
        return new Intent(action, Uri.parse("elrolio-send://" + messageId + "/" + partIndex + query), context, SendResultReceiver.class);
    }

    public static SentMessage sendSms(Context context, String address, String body, Integer subscriptionId, OutboxRef ref) {
        try {
            // This check and every other throw in the try leave through sneakyThrow unchanged, so
            // callers see the original exception type, checked or not.
            if (!GatewayHelper.isDefaultSmsApp(context)) {
                throw new SendStateException("SMS Flow is not the default SMS app");
            }
            // An invalid or missing id means the default SMS subscription
            int subId = subscriptionId != null && subscriptionId.intValue() != SubscriptionManager.INVALID_SUBSCRIPTION_ID
                    ? subscriptionId.intValue()
                    : SubscriptionManager.getDefaultSmsSubscriptionId();
            // divideMessage splits the body into SMS-sized parts; their count drives the tracker
            // record, the number of intents and the choice between single and multipart sending.
            SmsManager manager = SmsUtils.smsManagerFor(context, subId);
            ArrayList<String> parts = manager.divideMessage(body);

            // The failure path changes this type and status to the failed ones.
            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("body", body);
            values.put("date", Long.valueOf(System.currentTimeMillis()));
            Integer one = 1;
            // The outgoing row is stored already read and seen.
            values.put("read", one);
            values.put("seen", one);
            values.put("type", Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_OUTBOX));
            values.put("status", Integer.valueOf(Telephony.Sms.STATUS_PENDING));
            // With no default subscription the id stays invalid and sub_id is left unset.
            if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                values.put("sub_id", Integer.valueOf(subId));
            }
            // A null URI means the provider refused the row; the exception stops the send before
            // any tracker entry or radio call.
            Uri uri = context.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, values);
            if (uri == null) {
                throw new IllegalStateException("Could not write the message to the outbox");
            }
            // The new row id becomes the message id used in the tracker, the intent URIs and the
            // failure update.
            long messageId = ContentUris.parseId(uri);

            Cursor cursor = context.getContentResolver().query(uri, new String[]{"thread_id"}, null, null, null);
            // threadId stays -1 when the query returns no cursor or no row; that value then goes
            // into the broadcast and the result.
            long threadId = -1L;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        threadId = cursor.getLong(0);
                    }
                } catch (Throwable e) {
                    // closeFinally closes the cursor while keeping the original throwable, which
                    // is then rethrown.
                    CloseableKt.closeFinally(cursor, e);
                    throw e;
                }
                cursor.close();
            }

            // reading DEFAULT_FLAGS makes sure the tracker class is initialized
            int trackerInit = SendTracker.DEFAULT_FLAGS;
            int partCount = parts.size();

            // drop tracker entries that are too old or cannot be read
            long now = System.currentTimeMillis();
            SharedPreferences prefs = context.getSharedPreferences("sms_send_tracker", Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();
            LinkedHashMap<String, Object> stale = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                Object value = entry.getValue();
                // Non-string values skip parsing and keep createdAt 0 too, the same as unreadable
                // ones.
                String stored = value instanceof String ? (String) value : null;
                long createdAt = 0L;
                if (stored != null) {
                    try {
                        createdAt = FileSource.parseSendAggregate(stored).createdAt;
                    } catch (Exception e) {
                        // an unreadable entry keeps 0 and counts as stale
                    }
                }
                // An entry is stale only when strictly older than RETENTION_MILLIS; one exactly
                // that old stays.
                if (now - createdAt > SendTracker.RETENTION_MILLIS) {
                    stale.put(entry.getKey(), entry.getValue());
                }
            }
            // Stale keys are gathered first, then removed through one editor; apply writes the
            // removals in the background.
            Set<String> staleKeys = stale.keySet();
            if (!staleKeys.isEmpty()) {
                SharedPreferences.Editor editor = prefs.edit();
                Iterator<String> keyIterator = staleKeys.iterator();
                while (keyIterator.hasNext()) {
                    editor.remove(keyIterator.next());
                }
                editor.apply();
            }

            long trackedAt = System.currentTimeMillis();
            Set<Integer> none = SetsKt.emptySet();
            // The tracker starts with this message's part count, empty sets and the current time;
            // the failure path later removes key "m" + messageId from these same preferences.
            SendTracker.save(context, messageId, new SendAggregate(partCount, none, false, 0, none, false, trackedAt));

            // One sent intent per part, in part order, so the radio's report for part i goes to
            // the intent whose URI ends in /i.
            IntRange sentIndices = CollectionsKt.getIndices(parts);
            ArrayList<PendingIntent> sentList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sentIndices, 10));
            Iterator sentIterator = sentIndices.iterator();
            while (true) {
                IntIterator partIterator = (IntIterator) sentIterator;
                if (!partIterator.hasNext()) {
                    break;
                }
                int part = partIterator.nextInt();
                int receiverInit = SendResultReceiver.DEFAULT_VALUE;
                // FLAG_ONE_SHOT | FLAG_MUTABLE, so each intent fires once and the
                // radio can add its "errorCode" extra.
                PendingIntent broadcast = PendingIntent.getBroadcast(context, 0,
                        createSendIntent(context, "app.elrolio.full.action.SMS_SENT", messageId, part, ref), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
                sentList.add(broadcast);
            }
            ArrayList<PendingIntent> sentIntents = new ArrayList<>(sentList);

            IntRange deliveryIndices = CollectionsKt.getIndices(parts);
            ArrayList<PendingIntent> deliveryList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(deliveryIndices, 10));
            Iterator deliveryIterator = deliveryIndices.iterator();
            while (true) {
                IntIterator partIterator = (IntIterator) deliveryIterator;
                if (!partIterator.hasNext()) {
                    break;
                }
                int part = partIterator.nextInt();
                int receiverInit = SendResultReceiver.DEFAULT_VALUE;
                // Delivery intents come from DbUtil with the same message id, part index and ref
                // as the sent intents.
                deliveryList.add(DbUtil.createDeliveryIntent(context, messageId, part, ref));
            }
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(deliveryList);

            int broadcastType = Telephony.Sms.MESSAGE_TYPE_OUTBOX;
            try {
                // More than one part goes as multipart; a single part sends the original body with
                // the first sent and delivery intents.
                if (parts.size() > 1) {
                    manager.sendMultipartTextMessage(address, null, parts, sentIntents, deliveryIntents);
                } else {
                    manager.sendTextMessage(address, null, body, sentIntents.get(0), deliveryIntents.get(0));
                }
            } catch (Exception e) {
                Log.e("SmsSender", "SmsManager rejected the message");
                broadcastType = Telephony.Sms.MESSAGE_TYPE_FAILED;
                int trackerInitOnFailure = SendTracker.DEFAULT_FLAGS;
                // Removing the tracker entry and marking the row failed with error_code 0 and
                // STATUS_FAILED replace the pending state written above.
                context.getSharedPreferences("sms_send_tracker", Context.MODE_PRIVATE).edit().remove("m" + messageId).apply();
                ContentValues failed = new ContentValues();
                failed.put("type", Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED));
                failed.put("error_code", Integer.valueOf(0));
                failed.put("status", Integer.valueOf(Telephony.Sms.STATUS_FAILED));
                ContentResolver contentResolver = context.getContentResolver();
                Uri messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
                contentResolver.update(messageUri, failed, null, null);
                // Only sends tied to an outbox ref report the rejection to OutboxManager.
                if (ref != null) {
                    OutboxManager.failRef(context, ref, "send_rejected", "Android refused to send the message");
                }
            }
            // The broadcast type is failed when the send was rejected, else outbox.
            MessageBroadcaster.broadcastMessageChanged(context, address, null, broadcastType, threadId);
            // The result carries the row id, the thread id (possibly -1), the address and the part
            // count.
            return new SentMessage(messageId, threadId, address, parts.size());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Setting bit 8 of mask replaces subscriptionId with null, which sendSms resolves to the
     * default SMS subscription; ref is always null here, so intent URIs carry no outbox query and
     * a rejection fails no ref.
     */
    public static SentMessage sendSmsDefault$default(Context context, String recipientAddress, String messageBody, Integer subscriptionId, int mask) {
        if ((mask & 8) != 0) {
            subscriptionId = null;
        }
        return sendSms(context, recipientAddress, messageBody, subscriptionId, null);
    }

    /**
     * Unlike sendSms, this path needs no default-app role, writes no provider row or tracker
     * entry, and uses subscriptionId as given with no invalid-id fallback.
     */
    public static void sendSmsOnSubscription(Context context, String address, String body, int subscriptionId, OutboxRef ref) {
        SmsManager manager = SmsUtils.smsManagerFor(context, subscriptionId);
        ArrayList<String> parts = manager.divideMessage(body);
        ArrayList<PendingIntent> sentList = null;
        // Without a ref both intent lists stay null and the radio reports nothing back; with one,
        // intents carry message id 0, so only the ref's query parameters tell one send from
        // another.
        if (ref != null) {
            IntRange indices = CollectionsKt.getIndices(parts);
            sentList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator iterator = indices.iterator();
            while (true) {
                IntIterator partIterator = (IntIterator) iterator;
                if (partIterator.hasNext()) {
                    int part = partIterator.nextInt();
                    int receiverInit = SendResultReceiver.DEFAULT_VALUE;
                    PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, createSendIntent(context, "app.elrolio.full.action.SMS_SENT", 0L, part, ref), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
                    sentList.add(broadcast);
                } else {
                    break;
                }
            }
        }
        ArrayList<PendingIntent> sentIntents = sentList != null ? new ArrayList<>(sentList) : null;
        ArrayList<PendingIntent> deliveryList = null;
        if (ref != null) {
            IntRange indices = CollectionsKt.getIndices(parts);
            deliveryList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator iterator = indices.iterator();
            while (true) {
                IntIterator partIterator = (IntIterator) iterator;
                if (!partIterator.hasNext()) {
                    break;
                }
                int part = partIterator.nextInt();
                int receiverInit = SendResultReceiver.DEFAULT_VALUE;
                deliveryList.add(DbUtil.createDeliveryIntent(context, 0L, part, ref));
            }
        }
        ArrayList<PendingIntent> deliveryIntents = deliveryList != null ? new ArrayList<>(deliveryList) : null;
        try {
            if (parts.size() > 1) {
                manager.sendMultipartTextMessage(address, null, parts, sentIntents, deliveryIntents);
            } else {
                // For one part the original body goes out with the first intent of each list, or
                // null when no ref was given.
                manager.sendTextMessage(address, null, body, sentIntents != null ? sentIntents.get(0) : null, deliveryIntents != null ? deliveryIntents.get(0) : null);
            }
        } catch (Exception e) {
            Log.e("SmsSender", "SmsManager rejected the message");
            if (ref != null) {
                OutboxManager.failRef(context, ref, "send_rejected", "Android refused to send the message");
            }
        }
        parts.size();
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
