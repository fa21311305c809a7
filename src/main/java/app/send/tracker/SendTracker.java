/*
 * Keeps one JSON SendAggregate per message id in the sms_send_tracker preferences, under the key
 * "m" plus the id. transform is the read-modify-write path: it loads the record, applies a marker
 * function, and either saves the result or removes the record once sending has failed or delivery
 * is settled. save writes the JSON form, and callers never see checked exceptions from it.
 */
package app.send.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import common.FileSource;

import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SendTracker {
    public static final int DEFAULT_FLAGS;
    public static final long RETENTION_MILLIS;

    static {
        DEFAULT_FLAGS = 0;
        RETENTION_MILLIS = TimeUnit.DAYS.toMillis(7L);
    }

    public static void save(Context context, long messageId, SendAggregate sendAggregate) {
        try {
            // Sets become JSON arrays in their iteration order, and all seven fields are written.
            JSONObject record = new JSONObject().put("parts", sendAggregate.partCount).put("sent", new JSONArray(CollectionsKt.toList(sendAggregate.sentParts))).put("sendFailed", sendAggregate.sendFailed).put("errorCode", sendAggregate.errorCode).put("delivered", new JSONArray(CollectionsKt.toList(sendAggregate.deliveredParts))).put("deliveryFailed", sendAggregate.deliveryFailed).put("createdAt", sendAggregate.createdAt);
            SharedPreferences.Editor editor = context.getSharedPreferences("sms_send_tracker", Context.MODE_PRIVATE).edit();
            String json = record.toString();
            Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            // Message id 42 is stored under "m42"; apply writes to disk asynchronously, while
            // later reads in this process see the new value at once.
            editor.putString("m" + messageId, json).apply();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static SendAggregate transform(Context context, long messageId, Function1 block) {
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
        // Without a readable record the block is never called and null is returned, which both
        // task classes treat as nothing to update.
        if (sendAggregate == null) {
            return null;
        }
        SendAggregate updated = (SendAggregate) block.invoke(sendAggregate);
        // Keep tracking while parts are still outstanding or delivery reports are pending.
        if (!updated.sendFailed) {
            if (updated.getState() != PartState.SENT) {
                save(context, messageId, updated);
                return updated;
            }
            SendStatus deliveryStatus = updated.deliveryFailed ? SendStatus.FAILED : updated.deliveredParts.size() >= updated.partCount ? SendStatus.COMPLETE : SendStatus.PENDING;
            if (deliveryStatus == SendStatus.PENDING) {
                save(context, messageId, updated);
                return updated;
            }
        }
        // This is reached when sending failed, or when all parts are sent and delivery is COMPLETE
        // or FAILED; the updated value is still returned so callers can act on the final state.
        context.getSharedPreferences("sms_send_tracker", Context.MODE_PRIVATE).edit().remove("m" + messageId).apply();
        return updated;
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declaring a RuntimeException return lets callers write throw sneakyThrow(...), so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
