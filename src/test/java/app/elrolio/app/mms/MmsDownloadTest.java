/*
 * Drives MMS reception end to end: a WAP push broadcast reaches MmsPushReceiver, the app records a
 * download request in RadioShadow.mms, and the test answers it with hand-built PDUs. It then
 * checks what ends up in the MMS provider, the mms_pending preferences, the cache's mms directory
 * and the active notifications. The helpers b, vl and part assemble PDUs octet by octet, while
 * rows, read and notification read the results back. Each push or answer is followed by
 * AppHarness.drainBackground, so assertions run only after the app's background work has finished.
 */
package app.elrolio.app.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import app.elrolio.testing.AppHarness;
import app.elrolio.testing.RadioShadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mms.MmsCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioShadow.class)
public class MmsDownloadTest {
    /**
     * Base content location; each test MMS appends its number, so LOC + "1" names MMS 1 and also
     * keys its pending record and its not-downloaded notification id.
     */
    private static final String LOC = "http://mmsc.example/mms/";
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
    private AppHarness app;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // RadioShadow's request lists are reached statically, so they are cleared first; indexes
        // such as mms.get(0) and counts such as mms.size() then refer to this test only.
        RadioShadow.clear();
        app = new AppHarness();
        ctx = app.context;
        app.holdSmsRole();
        // Both tests assert on active notifications, so POST_NOTIFICATIONS is granted before
        // anything is pushed.
        Shadows.shadowOf((Application) ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void pushedMmsIsDownloadedStoredAnsweredAndNotified() throws Exception {
        // A push prunes the MMS work files older than a day.
        File stale = new File(ctx.getCacheDir(), "mms/stale.pdu");
        File fresh = new File(ctx.getCacheDir(), "mms/fresh.pdu");
        stale.getParentFile().mkdirs();
        // setLastModified(1000) dates the stale file one second after the epoch, far more than a
        // day old, while fresh keeps the current time; the && chain fails the test if any of the
        // three calls fails.
        assertTrue(stale.createNewFile() && fresh.createNewFile() && stale.setLastModified(1000));
        // The same push prunes the cache and asks for the download, so exactly one request, for
        // LOC + "1", is recorded.
        push(notificationInd("T1", LOC + "1"));
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
        assertEquals(1, RadioShadow.mms.size());
        assertEquals(LOC + "1", RadioShadow.mms.get(0).location);

        // Subject in UTF-8, text in ISO-8859-1, an image whose part headers all differ.
        byte[] text = b(vl(0x83, 0x81, 0x84), 0x8E, "t.txt", 0xC0, 0x22, "<t>");
        byte[] image = b(vl(0xA0, 0x85, "image.png"), 0xC5, vl(0x81, 0x98, "photo.png"), 0x8E, "img_1.png", 0xC0, 0x22, "<img>");
        // -1 is Activity.RESULT_OK; status 0x80 is the retrieve status that the second test's
        // successful retry also uses, while 0xE0 there leaves the MMS undownloaded.
        RadioShadow.answerMms(ctx, -1, retrieveConf(0x80, part(text, new byte[]{'K', (byte) 0xF6, 'l', 'n'}), part(image, IMAGE)));
        AppHarness.drainBackground();

        // The thread the app filed the sender into gives both the expected thread_id and the
        // notification id, 100000 + thread.
        long thread = Telephony.Threads.getOrCreateThreadId(ctx, "+15550100");
        List<String> mms = rows("content://mms", "thread_id, msg_box, ct_l, m_type, sub, sub_cs");
        // msg_box 1 is Telephony's inbox box; m_type 132 is 0x84, the second octet of
        // retrieveConf; sub_cs 106 is the low seven bits of 0xEA, the octet in front of the
        // subject.
        assertEquals(List.of(thread + "|1|" + LOC + "1|132|Grüße|106"), decodeSub(mms));
        // chset 4 comes from the 0x84 octet in the text part's headers; unset columns read as the
        // string "null" because rows appends each getString result as it is.
        assertEquals(List.of("text/plain|4|null|null|<t>|t.txt|Köln", "image/png|null|image.png|photo.png|<img>|img_1.png|null"),
                rows("content://mms/1/part", "ct, chset, name, fn, cid, cl, text"));
        assertArrayEquals(IMAGE, read(Uri.parse("content://mms/part/2")));
        // Each addr type equals the header octet that preceded the address in retrieveConf (0x89 =
        // 137, 0x97 = 151, 0x82 = 130), and the "/TYPE=PLMN" suffix is gone from the stored
        // address.
        assertEquals(List.of("+15550100|137", "+15550199|151", "+15550123|130"), rows("content://mms/1/addr", "address, type"));
        // An empty mms_pending shows that the download record was removed once the message was
        // stored.
        assertTrue(ctx.getSharedPreferences("mms_pending", 0).getAll().isEmpty());
        assertEquals("Köln", notification(100000 + (int) thread).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The M-NotifyResp.ind (retrieved) goes to the radio; its file goes once it is sent.
        RadioShadow.Mms resp = RadioShadow.mms.get(1);
        assertEquals("send", resp.kind);
        assertArrayEquals(b(0x8C, 0x83, 0x98, "T1", 0x8D, 0x92, 0x95, 0x81), read(resp.contentUri));
        // A null PDU completes the send; after draining, the work file named by the URI's last
        // path segment must be gone from the cache's mms directory.
        RadioShadow.answerMms(ctx, -1, null);
        AppHarness.drainBackground();
        assertFalse(new File(ctx.getCacheDir(), "mms/" + resp.contentUri.getLastPathSegment()).exists());
    }

    @Test
    public void failedDownloadsNotifyStayPendingAndAreRetriedFiveTimes() throws Exception {
        // T0 carries no content location and the second T1 repeats a location that is already
        // pending, so only one of these three pushes records a request.
        push(notificationInd("T0", null));
        push(notificationInd("T1", LOC + "1"));
        push(notificationInd("T1", LOC + "1"));
        assertEquals("a push without content location or a known one asks nothing", 1, RadioShadow.mms.size());

        // Each failure keeps the records; each new push asks for every pending one again.
        byte[][] answers = {null, new byte[0], notificationInd("T1", LOC + "1"), retrieveConf(0xE0), null};
        for (int i = 0; i < answers.length; i++) {
            // From round 1 on, each new push (T2 to T5) adds a pending MMS and asks again for
            // every pending one, so MMS 1 is requested once more each round.
            if (i > 0) push(notificationInd("T" + (i + 1), LOC + (i + 1)));
            // A null answer is paired with result code 8 and any PDU with -1, so both a failing
            // result code and bad content are tried.
            RadioShadow.answerMms(ctx, answers[i] == null ? 8 : -1, answers[i]);
            AppHarness.drainBackground();
            // The not-downloaded id is 700000 plus the low 16 bits of the location's hash, so it
            // lies between 700000 and 765535 and stays the same across retries.
            String title = notification(700000 + ((LOC + "1").hashCode() & 0xFFFF)).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            assertEquals("MMS from +15550100 not downloaded yet", title);
        }
        // MMS 1 was asked for five times and then dropped; the others stay pending.
        assertEquals(5, RadioShadow.mms.stream().filter(m -> m.location.equals(LOC + "1")).count());
        assertEquals(4, ctx.getSharedPreferences("mms_pending", 0).getAll().size());
        // No failed answer stored a message in the provider.
        assertTrue(rows("content://mms", "_id").isEmpty());

        // A retry that succeeds stores the MMS and withdraws its not-downloaded notification.
        push(notificationInd("T9", LOC + "9"));
        RadioShadow.answerMms(ctx, -1, retrieveConf(0x80));
        AppHarness.drainBackground();
        assertEquals(5, rows("content://mms", "_id").size());
        assertTrue(ctx.getSharedPreferences("mms_pending", 0).getAll().isEmpty());
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // MMS 2's not-downloaded notification, posted while it was pending, is no longer
            // active.
            assertFalse(n.getId() == 700000 + ((LOC + "2").hashCode() & 0xFFFF));
        }
    }

    /**
     * The explicit broadcast carries the MMS MIME type and the PDU in the "data" extra, and the
     * drain lets the receiver's background work finish before the caller asserts.
     */
    private void push(byte[] data) {
        ctx.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setClass(ctx, MmsPushReceiver.class)
                .setType("application/vnd.wap.mms-message").putExtra("data", data));
        AppHarness.drainBackground();
    }

    /** M-Notification.ind from +15550100; location null leaves X-Mms-Content-Location out. */
    private static byte[] notificationInd(String tid, String location) {
        // The location comes last, and an empty array in its place adds no octets, so the rest of
        // the PDU is the same whether or not a location is given.
        return b(0x8C, 0x82, 0x98, tid, 0x8D, 0x92, 0x89, vl(0x80, "+15550100/TYPE=PLMN"), 0x8A, 0x80,
                0x8E, 1, 0x40, 0x88, vl(0x81, 3, 0x09, 0x3A, 0x80), location == null ? new byte[0] : b(0x83, location));
    }

    /** M-Retrieve.conf with the retrieve status, multipart/mixed with the parts. */
    private static byte[] retrieveConf(int status, byte[]... parts) {
        return b(0x8C, 0x84, 0x98, "T1", 0x8D, 0x92, 0x85, 4, 0x69, 0x41, 0x7E, 0xE0, 0x89, vl(0x80, "+15550100/TYPE=PLMN"),
                0x97, "+15550199/TYPE=PLMN", 0x82, "+15550123/TYPE=PLMN", 0x96, vl(0xEA, "Grüße"), 0x99, status,
                0x84, 0xA3, parts.length, b((Object[]) parts));
    }

    /** One part: header and data lengths (uintvar, here under 128), headers, data. */
    private static byte[] part(byte[] headers, byte[] data) {
        // Both lengths are written as single octets through b; the text part's headers, for
        // example, come to 17 octets (4 + 1 + 6 + 1 + 1 + 4), so that part begins 17, 4.
        return b(headers.length, data.length, headers, data);
    }

    /** Octets: an Integer is one octet, a String its UTF-8 bytes and a NUL, a byte[] as it is. */
    private static byte[] b(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            // ByteArrayOutputStream.write keeps only the low eight bits, so an int such as 0xE0
            // becomes exactly one octet.
            if (item instanceof Integer) out.write((Integer) item);
            else if (item instanceof String) out.writeBytes((((String) item) + "\0").getBytes(StandardCharsets.UTF_8));
            else out.writeBytes((byte[]) item);
        }
        return out.toByteArray();
    }

    /** A value-length (short form) and the items. */
    private static byte[] vl(Object... items) {
        // For example, vl(0x83, 0x81, 0x84) yields 3, 0x83, 0x81, 0x84; the length octet counts
        // only the items after it.
        byte[] value = b(items);
        return b(value.length, value);
    }

    private List<String> rows(String uri, String columns) {
        List<String> rows = new ArrayList<>();
        // Columns are split on ", " exactly and rows are sorted by _id; each row comes back as its
        // columns joined with "|".
        try (Cursor c = ctx.getContentResolver().query(Uri.parse(uri), columns.split(", "), null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The stored subject is an ISO-8859-1 byte string with its charset (sub_cs), as MmsReader decodes it. */
    private static List<String> decodeSub(List<String> rows) {
        List<String> out = new ArrayList<>();
        for (String row : rows) {
            String[] f = row.split("\\|");
            // Field 4 is sub and field 5 is sub_cs, following the column order of the first test's
            // query; the raw subject is replaced by its decoded text.
            f[4] = MmsCharsets.decode(Integer.parseInt(f[5]), f[4]);
            out.add(String.join("|", f));
        }
        return out;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private Notification notification(int id) {
        for (StatusBarNotification n : ctx.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == id) return n.getNotification();
        }
        // Throwing rather than returning null makes a missing notification fail the test and name
        // the id it looked for.
        throw new AssertionError("no notification " + id);
    }
}
