// Stand-in for Android's telephony providers (authorities "sms", "mms", "mms-sms") and contacts
// provider ("com.android.contacts"), which the Robolectric host does not have (outside code, not
// part of this project). One SQLite database serves every authority; register this class once
// per authority with Robolectric.setupContentProvider(TelephonyProviderStandIn.class, authority).
// Only the URIs and columns the app uses:
//   content://sms[/inbox|sent|draft|outbox|failed|queued][/<id>]        table sms
//   content://mms[/inbox|sent|drafts|outbox][/<id>]                     table pdu
//   content://mms/part[/<id>] (openFile on <id>), content://mms/<id>/part, content://mms/<id>/addr
//   content://mms-sms/conversations[/<id>] (threads), canonical-addresses, canonical-address/<id>,
//   threadID?recipient=..  (Telephony.Threads.getOrCreateThreadId)
//   content://com.android.contacts/phone_lookup/<number>, data/phones, data/phones/filter/<q>
package standin.telephony;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class TelephonyProviderStandIn extends ContentProvider {
    public static final String[] AUTHORITIES = {"sms", "mms", "mms-sms", "com.android.contacts"};
    private static final String DB_NAME = "telephony_standin.db";
    // The index is the sms type / the mms msg_box of the box URI.
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
    private static final String[] SCHEMA = {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                    + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                    + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                    + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                    + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                    + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER,"
                    + " tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER,"
                    + " ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                    + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
                    + " _data TEXT, text TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                    + " address TEXT, type INTEGER, charset INTEGER)",
            "CREATE TRIGGER pdu_cleanup AFTER DELETE ON pdu BEGIN DELETE FROM part WHERE mid = old._id;"
                    + " DELETE FROM addr WHERE msg_id = old._id; END",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                    + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                    + " read INTEGER DEFAULT 1, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                    + " has_attachment INTEGER DEFAULT 0, archived INTEGER DEFAULT 0)",
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
            // Every message with its thread, date in ms (mms dates are seconds) and snippet.
            "CREATE VIEW msgs AS SELECT thread_id, date, body AS snippet, 0 AS snippet_cs, read, 0 AS mms FROM sms"
                    + " UNION ALL SELECT thread_id, date * 1000, sub, sub_cs, read, 1 FROM pdu",
            // data1 = Phone.NUMBER, data2 = Phone.TYPE, data3 = Phone.LABEL.
            "CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                    + " data1 TEXT, data2 INTEGER DEFAULT 2, data3 TEXT)",
            "CREATE VIEW phone_lookup AS SELECT contact_id AS _id, contact_id, display_name, data1 AS number,"
                    + " data2 AS type, data3 AS label FROM phones",
    };
    // Keeps each thread's count, date, snippet, read and attachment flags in step with its messages.
    private static final String REFRESH_THREADS = "UPDATE threads SET"
            + " message_count = (SELECT COUNT(*) FROM msgs m WHERE m.thread_id = threads._id),"
            + " date = COALESCE((SELECT MAX(m.date) FROM msgs m WHERE m.thread_id = threads._id), date),"
            + " snippet = (SELECT m.snippet FROM msgs m WHERE m.thread_id = threads._id ORDER BY m.date DESC LIMIT 1),"
            + " snippet_cs = COALESCE((SELECT m.snippet_cs FROM msgs m WHERE m.thread_id = threads._id"
            + " ORDER BY m.date DESC LIMIT 1), 0),"
            + " read = (SELECT COUNT(*) = 0 FROM msgs m WHERE m.thread_id = threads._id AND m.read = 0),"
            + " has_attachment = (SELECT COUNT(*) > 0 FROM msgs m WHERE m.thread_id = threads._id AND m.mms = 1)";

    private static SQLiteOpenHelper helper;
    private static Context helperApp;

    /** The one database every registered instance (and addContact) uses, per application. */
    static synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (helper == null || helperApp != app) {
            // A new application (a new test) gets its own database; the last one is closed.
            if (helper != null) helper.close();
            helper = new SQLiteOpenHelper(app, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (String sql : SCHEMA) db.execSQL(sql);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            helperApp = app;
        }
        return helper.getWritableDatabase();
    }

    /** Adds a phone number to the contact named name (created when new); returns the contact id. */
    public static synchronized long addContact(Context context, String name, String number) {
        SQLiteDatabase db = db(context);
        long contactId;
        try (Cursor c = db.rawQuery("SELECT COALESCE((SELECT contact_id FROM phones WHERE display_name = ? LIMIT 1),"
                + " (SELECT COALESCE(MAX(contact_id), 0) + 1 FROM phones))", new String[]{name})) {
            c.moveToFirst();
            contactId = c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("display_name", name);
        v.put("data1", number);
        db.insert("phones", null, v);
        context.getContentResolver().notifyChange(Uri.parse("content://com.android.contacts"), null);
        return contactId;
    }

    /** A table with the rows a URI addresses, and the values an insert through it implies. */
    private static final class Route {
        final String table;
        String where;
        String[] args = new String[0];
        final ContentValues defaults = new ContentValues();

        Route(String table) {
            this.table = table;
        }

        Route where(String where, String... args) {
            this.where = where;
            this.args = args;
            return this;
        }

        String selection(String selection) {
            if (where == null) return selection;
            return selection == null ? where : "(" + where + ") AND (" + selection + ")";
        }

        String[] selectionArgs(String[] selectionArgs) {
            if (selectionArgs == null) return args.length == 0 ? null : args;
            String[] all = Arrays.copyOf(args, args.length + selectionArgs.length);
            System.arraycopy(selectionArgs, 0, all, args.length, selectionArgs.length);
            return all;
        }
    }

    private static Route route(Uri uri) {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        String s0 = n > 0 ? s.get(0) : "";
        String s1 = n > 1 ? s.get(1) : null;
        switch (String.valueOf(uri.getAuthority())) {
            case "sms":
            case "mms": {
                boolean sms = "sms".equals(uri.getAuthority());
                int box = (sms ? SMS_BOXES : MMS_BOXES).indexOf(s0);
                Route r = new Route(sms ? "sms" : "pdu");
                if (n == 0) return r;
                if (box > 0 && n == 1) {
                    r.defaults.put(sms ? "type" : "msg_box", box);
                    return r.where((sms ? "type" : "msg_box") + " = ?", String.valueOf(box));
                }
                if (n == 1 && isId(s0) || box > 0 && n == 2 && isId(s1)) return r.where("_id = ?", n == 1 ? s0 : s1);
                if (sms) break;
                if (s0.equals("part") && n == 1) return new Route("part");
                if (s0.equals("part") && n == 2 && isId(s1)) return new Route("part").where("_id = ?", s1);
                if (isId(s0) && n == 2 && (s1.equals("part") || s1.equals("addr"))) {
                    String column = s1.equals("part") ? "mid" : "msg_id";
                    r = new Route(s1).where(column + " = ?", s0);
                    r.defaults.put(column, Long.parseLong(s0));
                    return r;
                }
                break;
            }
            case "mms-sms":
                if (s0.equals("conversations") && n == 1) return new Route("threads");
                if (s0.equals("conversations") && n == 2 && isId(s1)) return new Route("threads").where("_id = ?", s1);
                if (s0.equals("canonical-addresses") && n == 1) return new Route("canonical_addresses");
                if (s0.equals("canonical-address") && n == 2 && isId(s1)) {
                    return new Route("canonical_addresses").where("_id = ?", s1);
                }
                break;
            case "com.android.contacts":
                if (s0.equals("phone_lookup") && n == 2) return new Route("phone_lookup");
                if (s0.equals("data") && "phones".equals(s1) && n == 2) return new Route("phones");
                if (s0.equals("data") && "phones".equals(s1) && n == 4 && s.get(2).equals("filter")) {
                    String like = "%" + s.get(3) + "%";
                    return new Route("phones").where("display_name LIKE ? OR data1 LIKE ?", like, like);
                }
                break;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static boolean isId(String segment) {
        return segment != null && segment.matches("\\d+");
    }

    /** Phone numbers match loosely (as the real providers do), anything else case-insensitively. */
    static boolean sameAddress(String a, String b) {
        if (a == null || b == null) return a == b;
        String phone = "[-+0-9 ().]*[0-9][-+0-9 ().]*";
        return a.equalsIgnoreCase(b) || a.matches(phone) && b.matches(phone) && PhoneNumberUtils.compare(a, b);
    }

    private static long addressId(SQLiteDatabase db, String address) {
        try (Cursor c = db.query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                if (sameAddress(c.getString(1), address)) return c.getLong(0);
            }
        }
        ContentValues v = new ContentValues();
        v.put("address", address);
        return db.insert("canonical_addresses", null, v);
    }

    /** The thread of exactly these recipients, created when there is none. */
    static synchronized long threadId(SQLiteDatabase db, List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String recipient : recipients) ids.add(addressId(db, recipient));
        StringBuilder key = new StringBuilder();
        for (Long id : ids) key.append(key.length() == 0 ? "" : " ").append(id);
        try (Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{key.toString()},
                null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put("recipient_ids", key.toString());
        v.put("date", System.currentTimeMillis());
        return db.insert("threads", null, v);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = db(getContext());
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor ids = new MatrixCursor(new String[]{"_id"});
            ids.addRow(new Object[]{threadId(db, uri.getQueryParameters("recipient"))});
            return ids;
        }
        // Host SQLite may lack Android's LOCALIZED collation.
        if (sortOrder != null) sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        Route r = route(uri);
        if (r.table.equals("phone_lookup")) {
            // Rows whose number matches the looked-up one, in the requested columns.
            String number = uri.getLastPathSegment();
            try (Cursor c = db.query(r.table, null, selection, selectionArgs, null, null, sortOrder)) {
                String[] columns = projection != null ? projection : c.getColumnNames();
                MatrixCursor out = new MatrixCursor(columns);
                while (c.moveToNext()) {
                    if (!sameAddress(c.getString(c.getColumnIndexOrThrow("number")), number)) continue;
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) row[i] = c.getString(c.getColumnIndexOrThrow(columns[i]));
                    out.addRow(row);
                }
                return out;
            }
        }
        // The sort order goes to SQLite as is, so "date DESC LIMIT 50" works.
        Cursor c = db.query(r.table, projection, r.selection(selection), r.selectionArgs(selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = db(getContext());
        Route r = route(uri);
        // The URI's box or message id wins over the values.
        ContentValues v = values != null ? new ContentValues(values) : new ContentValues();
        v.putAll(r.defaults);
        if (r.table.equals("sms")) {
            if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
            Long thread = v.getAsLong("thread_id");
            if ((thread == null || thread <= 0) && v.getAsString("address") != null) {
                v.put("thread_id", threadId(db, Collections.singletonList(v.getAsString("address"))));
            }
        } else if (r.table.equals("pdu")) {
            if (!v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000);
        } else if (r.table.equals("part") && !v.containsKey("text")) {
            // The part's data lives in a file, written and read through openFile.
            try {
                File dir = new File(getContext().getFilesDir(), "mms_parts");
                dir.mkdirs();
                v.put("_data", File.createTempFile("PART_", "", dir).getPath());
            } catch (IOException e) {
                return null;
            }
        }
        long id = db.insert(r.table, null, v);
        if (id == -1) return null;
        changed(db, uri, r.table, false);
        switch (r.table) {
            case "sms":
                return Uri.parse("content://sms/" + id);
            case "pdu":
                return Uri.parse("content://mms/" + id);
            case "part":
                return Uri.parse("content://mms/part/" + id);
            default:
                return uri.buildUpon().appendPath(String.valueOf(id)).build();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db(getContext());
        Route r = route(uri);
        int count = db.update(r.table, values, r.selection(selection), r.selectionArgs(selectionArgs));
        if (count > 0) changed(db, uri, r.table, false);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db(getContext());
        Route r = route(uri);
        int count = 0;
        if (r.table.equals("threads")) {
            // Deleting a thread deletes its messages; the count is the messages deleted.
            try (Cursor c = db.query("threads", new String[]{"_id"}, r.selection(selection),
                    r.selectionArgs(selectionArgs), null, null, null)) {
                while (c.moveToNext()) {
                    String[] thread = {c.getString(0)};
                    count += db.delete("sms", "thread_id = ?", thread) + db.delete("pdu", "thread_id = ?", thread);
                    db.delete("threads", "_id = ?", thread);
                }
            }
        } else {
            count = db.delete(r.table, r.selection(selection), r.selectionArgs(selectionArgs));
        }
        changed(db, uri, r.table, true);
        return count;
    }

    private void changed(SQLiteDatabase db, Uri uri, String table, boolean deleted) {
        boolean message = table.equals("sms") || table.equals("pdu") || table.equals("threads");
        if (message) {
            db.execSQL(REFRESH_THREADS);
            // As the real provider does after deletes, threads left without messages go.
            if (deleted) db.execSQL("DELETE FROM threads WHERE message_count = 0");
        }
        getContext().getContentResolver().notifyChange(uri, null);
        if (message) getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        if (!"mms".equals(uri.getAuthority()) || s.size() != 2 || !s.get(0).equals("part")) {
            throw new FileNotFoundException(uri.toString());
        }
        // Opens the file named in the part's _data column.
        return openFileHelper(uri, mode);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike Android's telephony and contacts providers, which
        // return a MIME type for the URIs they serve.
        return null;
    }
}
