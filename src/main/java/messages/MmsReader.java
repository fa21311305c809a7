/*
 * Reads MMS messages from the Telephony MMS provider into plain maps. getMessages queries message
 * rows newest first, up to a limit. For each row it calls getParts for the parts and
 * getRecipientAddresses for the sender or recipients, and it builds the body with joinTextParts.
 * Each message and part is a Map built from Pairs with fixed keys, and that shape is what
 * getSnippet reads. Every cursor and part stream is closed by closeFinally when an error occurs,
 * or by close when the work finishes normally.
 */
package messages;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.pdu_alt.PduHeaders;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import mms.MmsCharsets;
import unnamed.HashUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class MmsReader {
    public static final Uri PART_URI;
    public static final String[] MESSAGE_PROJECTION;

    static {
        Uri uriParse = Uri.parse("content://mms/part");
        Intrinsics.checkNotNullExpressionValue(uriParse, "parse(...)");
        PART_URI = uriParse;
        // The column order matters, because getMessages reads these columns by index: for example,
        // index 4 is msg_box, 8 is m_type and 9 is sub_id.
        MESSAGE_PROJECTION = new String[]{"_id", "thread_id", "date", "date_sent", "msg_box", "read", "sub", "sub_cs", "m_type", "sub_id"};
    }

    /**
     * Returns the distinct decoded addresses of one message. For an inbox message that is the From
     * address; for a message in any other box it is the To addresses. Each address is decoded with
     * the charset stored on its row. Null results and the insert-address-token placeholder are
     * dropped.
     */
    public static List getRecipientAddresses(Context context, long id, int msgBox) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        Uri uriParse = Uri.parse("content://mms/" + id + "/addr");
        // Rows of any other address type are skipped, so a message yields either From or To
        // addresses, never both.
        int addrType = msgBox == Telephony.Mms.MESSAGE_BOX_INBOX ? PduHeaders.FROM : PduHeaders.TO;
        ArrayList arrayList = new ArrayList();
        Cursor cursorQuery = context.getContentResolver().query(uriParse, new String[]{"address", "type", "charset"}, null, null, null);
        if (cursorQuery != null) {
            try {
                while (cursorQuery.moveToNext()) {
                    if (cursorQuery.getInt(1) == addrType) {
                        String rawAddress = cursorQuery.getString(0);
                        int charsetId = cursorQuery.getInt(2);
                        String addr = MmsCharsets.decode(charsetId, rawAddress);
                        if (addr != null && !addr.equals("insert-address-token")) {
                            arrayList.add(addr);
                        }
                    }
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(cursorQuery, th);
                }
            }
            cursorQuery.close();
        }
        // distinct keeps the position of the first occurrence; for example, [a, b, a] becomes [a,
        // b].
        return CollectionsKt.distinct(arrayList);
    }

    /**
     * Returns the parts of message id, in seq order, as maps with the keys id, mime, text, uri and
     * name. Parts with no content type and application/smil parts are skipped. A text/plain part
     * carries its text and a null uri; every other part carries a content URI and null text.
     */
    public static ArrayList getParts(Context context, long id) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList arrayList = new ArrayList();
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {"_id", "ct", "text", "_data", "name", "fn"};
        Cursor cursorQuery = contentResolver.query(PART_URI, projection, "mid = ?", new String[]{String.valueOf(id)}, "seq ASC");
        if (cursorQuery != null) {
            while (true) {
                try {
                    if (!cursorQuery.moveToNext()) {
                        break;
                    }
                    long partId = cursorQuery.getLong(0);
                    String contentType = cursorQuery.getString(1);
                    if (contentType == null) {
                        continue;
                    }
                    // Lowercasing with Locale.ROOT makes the SMIL and text/plain checks ignore
                    // case, so "Text/Plain" matches, and the mime stored in the map is lowercase.
                    String mime = contentType.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(mime, "toLowerCase(...)");
                    if (mime.equals("application/smil")) {
                        continue;
                    }
                    Uri uri = ContentUris.withAppendedId(PART_URI, partId);
                    Intrinsics.checkNotNullExpressionValue(uri, "withAppendedId(...)");
                    boolean isText = mime.equals("text/plain");
                    String partText = null;
                    if (isText) {
                        // Inline text takes priority; the _data file is read only when the text
                        // column is null.
                        partText = cursorQuery.getString(2);
                        if (partText == null) {
                            String dataPath = cursorQuery.getString(3);
                            if (dataPath != null) {
                                // Text stored in a file: read it, ignoring parts over 256 KiB
                                try {
                                    // Any exception while opening or reading the stream is caught
                                    // below, which leaves partText null; a null stream leaves it
                                    // null as well.
                                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                                    if (inputStream != null) {
                                        String readText;
                                        try {
                                            byte[] bytes = ByteStreamsKt.readBytes(inputStream);
                                            // The whole stream is read before the size test, and
                                            // the kept bytes are decoded as UTF-8.
                                            readText = bytes.length > 262144 ? null : new String(bytes, Charsets.UTF_8);
                                        } catch (Throwable th) {
                                            try {
                                                throw th;
                                            } finally {
                                                CloseableKt.closeFinally(inputStream, th);
                                            }
                                        }
                                        inputStream.close();
                                        partText = readText;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    Pair[] entryArr = new Pair[5];
                    entryArr[0] = new Pair("id", Long.valueOf(partId));
                    entryArr[1] = new Pair("mime", mime);
                    entryArr[2] = new Pair("text", partText);
                    // Only non-text parts get a uri; text/plain parts expose their content through
                    // the text key instead.
                    entryArr[3] = new Pair("uri", isText ? null : uri.toString());
                    // The fn column (index 5) is preferred for the name, and the name column
                    // (index 4) is the fallback; both can be null, which gives a null name.
                    String name = cursorQuery.getString(5);
                    if (name == null) {
                        name = cursorQuery.getString(4);
                    }
                    entryArr[4] = new Pair("name", name);
                    Map map = MapsKt.mapOf(entryArr);
                    arrayList.add(map);
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(cursorQuery, th);
                    }
                }
            }
            cursorQuery.close();
        }
        return arrayList;
    }

    /**
     * Returns up to limit MMS maps that match selection, newest date first. Each map holds the
     * ids, the box, the addresses, the body, the decoded subject, dates in milliseconds, the read
     * and downloaded flags, the subscription id and the parts.
     */
    public static ArrayList getMessages(Context context, String selection, String[] selectionArgs, int limit) throws IOException {
        ArrayList arrayList = new ArrayList();
        ContentResolver contentResolver = context.getContentResolver();
        String sortOrder = HashUtil.concat("date DESC LIMIT ", limit);
        Cursor cursorQuery = contentResolver.query(Telephony.Mms.CONTENT_URI, MESSAGE_PROJECTION, selection, selectionArgs, sortOrder);
        if (cursorQuery != null) {
            while (true) {
                try {
                    if (!cursorQuery.moveToNext()) {
                        break;
                    }
                    long id = cursorQuery.getLong(0);
                    int msgBox = cursorQuery.getInt(4);
                    // Each message row adds two more queries, so n messages cost 2n + 1 provider
                    // queries, all made while this cursor stays open.
                    ArrayList parts = getParts(context, id);
                    List recipientAddresses = getRecipientAddresses(context, id, msgBox);
                    Pair[] entryArr = new Pair[15];
                    entryArr[0] = new Pair("id", Long.valueOf(id));
                    entryArr[1] = new Pair("threadId", Long.valueOf(cursorQuery.getLong(1)));
                    entryArr[2] = new Pair("type", "mms");
                    // Any msg_box value not listed below, including the inbox value, maps to
                    // "inbox".
                    String box = "inbox";
                    switch (msgBox) {
                        case Telephony.Mms.MESSAGE_BOX_SENT:
                            box = "sent";
                            break;
                        case Telephony.Mms.MESSAGE_BOX_DRAFTS:
                            box = "draft";
                            break;
                        case Telephony.Mms.MESSAGE_BOX_OUTBOX:
                            box = "outbox";
                            break;
                        case Telephony.Mms.MESSAGE_BOX_FAILED:
                            box = "failed";
                            break;
                    }
                    entryArr[3] = new Pair("box", box);
                    // address is the first of the distinct addresses, or null when none were
                    // found.
                    entryArr[4] = new Pair("address", CollectionsKt.firstOrNull(recipientAddresses));
                    entryArr[5] = new Pair("addresses", recipientAddresses);
                    // body is an empty string when no part has non-blank text.
                    entryArr[6] = new Pair("body", joinTextParts(parts));
                    String rawSubject = cursorQuery.getString(6);
                    int charsetId = cursorQuery.getInt(7);
                    // rawSubject is null when the sub column is null, and that null is still
                    // passed to decode along with sub_cs.
                    String subject = MmsCharsets.decode(charsetId, rawSubject);
                    entryArr[7] = new Pair("subject", subject);
                    // The provider stores MMS dates in seconds; multiplying by 1000 gives
                    // milliseconds, so 5 becomes 5000.
                    entryArr[8] = new Pair("date", Long.valueOf(cursorQuery.getLong(2) * 1000));
                    entryArr[9] = new Pair("dateSent", Long.valueOf(cursorQuery.getLong(3) * 1000));
                    // Every MMS map gets the fixed status "none".
                    entryArr[10] = new Pair("status", "none");
                    // read is true only when the column is exactly 1.
                    entryArr[11] = new Pair("read", Boolean.valueOf(cursorQuery.getInt(5) == 1));
                    entryArr[12] = new Pair("subscriptionId", Integer.valueOf(cursorQuery.getInt(9)));
                    // A notification m_type means the content is not downloaded yet
                    entryArr[13] = new Pair("downloaded", Boolean.valueOf(cursorQuery.getInt(8) != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND));
                    entryArr[14] = new Pair("parts", parts);
                    Map map = MapsKt.mapOf(entryArr);
                    arrayList.add(map);
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(cursorQuery, th);
                    }
                }
            }
            cursorQuery.close();
        }
        return arrayList;
    }

    /**
     * Collects the String text values of parts and keeps those StringsKt.isBlank rejects. The rest go to
     * String.join with a newline separator. Null and non-String texts are skipped.
     */
    public static String joinTextParts(List parts) {
        ArrayList texts = new ArrayList();
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            Object m = ((Map) it.next()).get("text");
            String text = m instanceof String ? (String) m : null;
            if (text != null) {
                texts.add(text);
            }
        }
        ArrayList nonBlank = new ArrayList();
        for (Object obj : texts) {
            String text = (String) obj;
            if (!StringsKt.isBlank(text)) {
                nonBlank.add(obj);
            }
        }
        // Example: the texts "Hi", "  " and "Bye" give "Hi\nBye"; with no texts at all,
        // String.join returns an empty string.
        return String.join("\n", nonBlank);
    }
}
