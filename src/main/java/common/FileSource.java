/*
 * Rebuilds a SendAggregate from a saved tracker record. The part count is required, while the sent
 * and delivered part sets, the two failure flags, the error code and the creation time fall back
 * to empty, false or 0 when absent.
 */
package common;

import app.send.tracker.SendAggregate;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the tracker records that SendTracker.save writes. Bad JSON throws; every caller catches it.
 */
public final class FileSource {
    private FileSource() {
    }

    /**
     * getInt makes a record without "parts" throw JSONException instead of reading as zero parts.
     */
    public static SendAggregate parseSendAggregate(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new SendAggregate(
                object.getInt("parts"),
                readParts(object.optJSONArray("sent")),
                object.optBoolean("sendFailed", false),
                object.optInt("errorCode", 0),
                readParts(object.optJSONArray("delivered")),
                object.optBoolean("deliveryFailed", false),
                object.optLong("createdAt", 0L));
    }

    // A missing array reads as no parts.
    private static LinkedHashSet<Integer> readParts(JSONArray array) throws JSONException {
        // A LinkedHashSet keeps the stored order and drops repeats, so [0, 2, 0] reads as parts 0
        // and 2.
        LinkedHashSet<Integer> parts = new LinkedHashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                parts.add(array.getInt(i));
            }
        }
        return parts;
    }
}
