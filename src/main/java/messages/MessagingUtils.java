/*
 * Shared helpers for message lists: the provider URIs for conversation threads and canonical
 * addresses, a preview string for a message map, and a per-thread row counter. getSnippet reads
 * the map shape that MmsReader produces (body, type, and parts with text and mime). It falls back
 * from the body to the joined part texts, and then to a media label. countMessagesByThread merges
 * into a map that the caller owns.
 */
package messages;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MessagingUtils {
    public static final Uri THREADS_URI;
    public static final Uri CANONICAL_ADDRESSES_URI;

    static {
        // Both URIs are built once, when the class loads, and then shared.
        Uri uriBuild = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
        Intrinsics.checkNotNullExpressionValue(uriBuild, "build(...)");
        THREADS_URI = uriBuild;
        Uri uriParse = Uri.parse("content://mms-sms/canonical-addresses");
        Intrinsics.checkNotNullExpressionValue(uriParse, "parse(...)");
        CANONICAL_ADDRESSES_URI = uriParse;
    }

    /**
     * Picks the preview text for one message map: the body when usable, else the joined part
     * texts, else a label for the first part without text. It never returns null.
     */
    public static String getSnippet(Map map) {
        Object obj = map.get("body");
        String body = obj instanceof String ? (String) obj : null;
        // SMS, or messages with a non-blank body, use the body as is
        boolean isSms = Intrinsics.areEqual(map.get("type"), "sms");
        // An SMS with a null body yields an empty string instead of falling through to the parts.
        if (isSms || (body != null && !StringsKt.isBlank(body))) {
            return body != null ? body : "";
        }
        Object objM = map.get("parts");
        List parts = objM instanceof List ? (List) objM : null;
        // A missing or non-List parts value is treated as having no parts, which leads to the
        // "MMS" label.
        if (parts == null) {
            parts = EmptyList.INSTANCE;
        }
        String text = MmsReader.joinTextParts(parts);
        // Example: parts with the texts "Hi" and "there" give "Hi\nthere".
        if (!StringsKt.isBlank(text)) {
            return text;
        }
        // First part without text decides the placeholder label
        Iterator it = parts.iterator();
        // obj ends as null when there are no parts or every part has a text, even a blank one;
        // that case returns "MMS".
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (((Map) obj).get("text") == null) {
                break;
            }
        }
        Map part = (Map) obj;
        Object m = part != null ? part.get("mime") : null;
        String mime = m instanceof String ? (String) m : null;
        if (mime == null) {
            return "MMS";
        }
        // The prefix checks are case-sensitive, but MmsReader lowercases mime, so an "IMAGE/PNG"
        // part reaches this point as "image/png" and gives "Photo".
        if (mime.startsWith("image/")) {
            return "Photo";
        }
        if (mime.startsWith("video/")) {
            return "Video";
        }
        if (mime.startsWith("audio/")) {
            return "Audio";
        }
        // Either vCard type gives "Contact"; any other mime, for example application/pdf, gives
        // "Attachment".
        return (mime.equals("text/x-vcard") || mime.equals("text/vcard")) ? "Contact" : "Attachment";
    }

    /**
     * Adds 1 per row of uri matching selection, keyed by thread_id. Existing values are
     * summed, so calling again for another uri accumulates into the same map.
     */
    public static final void countMessagesByThread(Context context, LinkedHashMap counts, Uri uri, String selection) throws IOException {
        // A null selection counts every row of uri; a null cursor leaves counts unchanged.
        Cursor cursorQuery = context.getContentResolver().query(uri, new String[]{"thread_id"}, selection, null, null);
        if (cursorQuery != null) {
            try {
                while (cursorQuery.moveToNext()) {
                    Long threadId = cursorQuery.getLong(0);
                    Integer onePerRow = 1;
                    // merge stores 1 for a thread not seen yet and otherwise adds 1 through
                    // IntPlus; for example, two rows for thread 7 leave 7 mapped to 2.
                    counts.merge(threadId, onePerRow, new IntSumFunction());
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(cursorQuery, th);
                }
            }
            // Closed here only on normal completion; on error the cursor goes to closeFinally before the
            // rethrow.
            cursorQuery.close();
        }
    }
}
