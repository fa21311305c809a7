package cursor;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mms.MmsMessage;
import mms.PendingMms;

/**
 * The pending-MMS store: SharedPreferences "mms_pending", one JSON record per key with location,
 * transactionId, from, subId, attempts and receivedAt (the layout MmsNotifications.downloadMms
 * writes).
 */
public final class CursorUtil {
    private static final String PREFS = "mms_pending";

    private CursorUtil() {
    }

    /** The record stored under key, or null when the JSON is not a pending record. */
    public static PendingMms parsePendingMms(String key, String json) {
        try {
            JSONObject record = new JSONObject(json);
            return new PendingMms(
                    key,
                    record.getString("location"),
                    record.isNull("transactionId") ? null : record.getString("transactionId"),
                    record.isNull("from") ? null : record.getString("from"),
                    record.optInt("subId", -1),
                    record.optInt("attempts", 0),
                    record.optLong("receivedAt", 0));
        } catch (JSONException e) {
            return null;
        }
    }

    /** True when some pending record already has this content location. */
    public static boolean isAlreadyStored(Context context, String location) {
        for (PendingMms pending : loadPending(context)) {
            if (pending.location.equals(location)) return true;
        }
        return false;
    }

    /** A new record for the notification under a fresh key, not yet written. */
    public static PendingMms buildPendingMms(Context context, MmsMessage message, int subId) {
        String key = UUID.randomUUID().toString().replace("-", "");
        return new PendingMms(key, message.location, message.transactionId, message.from, subId, 0,
                System.currentTimeMillis());
    }

    /** Builds a record for the notification and writes it, so loadPending sees it. */
    public static PendingMms insertPending(Context context, MmsMessage message, int subId) {
        PendingMms pending = buildPendingMms(context, message, subId);
        try {
            JSONObject record = new JSONObject()
                    .put("location", pending.location)
                    .put("transactionId", pending.transactionId != null ? pending.transactionId : JSONObject.NULL)
                    .put("from", pending.from != null ? pending.from : JSONObject.NULL)
                    .put("subId", pending.subId)
                    .put("attempts", pending.attempts)
                    .put("receivedAt", pending.receivedAt);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(pending.key, record.toString())
                    .apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return pending;
    }

    /** Every readable pending record. */
    public static List<PendingMms> loadPending(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<PendingMms> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!(entry.getValue() instanceof String)) continue;
            PendingMms pending = parsePendingMms(entry.getKey(), (String) entry.getValue());
            if (pending != null) result.add(pending);
        }
        return result;
    }
}
