/*
 * Drives the sms_flow/messages method channel through AppHarness the way the Dart side calls it,
 * against messages, MMS parts and contacts inserted into the test content providers. Each test
 * gets a fresh harness from setUp and closes it in tearDown, and most tests seed the same two
 * threads with twoThreads first. The ok and err helpers send one call with alternating key and
 * value arguments and return the value or the error code. RadioShadow records outgoing radio
 * sends, and the notification manager's active list shows whether a thread notification was posted
 * or cancelled.
 */
package messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import app.elrolio.messaging.MmsNotifications;
import app.elrolio.testing.AppHarness;
import app.elrolio.testing.RadioShadow;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mms.MmsCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.telephony.TelephonyProviderStandIn;

/** The sms_flow/messages channel as MainActivity registers it, on provider data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioShadow.class)
public class MessagesChannelTest {
    /**
     * Every call goes to this channel name, and it must match the one the activity registers, or
     * each call comes back notImplemented.
     */
    private static final String CH = "sms_flow/messages";
    /**
     * Written into the image part and compared byte for byte with what readPart returns.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private AppHarness app;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // The recorded sends and the contact-name cache are static, so both are reset before each
        // test; otherwise names resolved in one test would leak into the next.
        RadioShadow.clear();
        ContactNameCache.cache.evictAll();
        app = new AppHarness();
        ctx = app.context;
        app.start(null);
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Alice's thread 1 (two SMS) and Bob's thread 2 (an SMS, then an MMS with a text and an image part). */
    private void twoThreads() throws Exception {
        // Thread ids follow first use of an address: Alice's number gets thread 1 and Bob's thread
        // 2, which the MMS later joins by its explicit thread_id.
        TelephonyProviderStandIn.addContact(ctx, "Alice Smith", "+15550100");
        TelephonyProviderStandIn.addContact(ctx, "Bob Jones", "+15550111");
        // Only this sent SMS is marked read; the other rows stay unread, which gives Alice 1
        // unread and Bob 2.
        insert("content://sms/sent", "address", "+15550100", "body", "Hello", "date", 1_000_000L, "read", 1);
        insert("content://sms/inbox", "address", "+15550100", "body", "Grüße", "date", 2_000_000L);
        insert("content://sms/inbox", "address", "+15550111", "body", "50% off_today", "date", 3_000_000L);
        // MMS dates are in seconds, so 4_000 reads back as 4_000_000 ms and makes this Bob's
        // newest message.
        insert("content://mms/inbox", "thread_id", 2L, "date", 4_000L, "m_type", 132);
        // This addr row supplies the address getThread reports for the MMS.
        insert("content://mms/1/addr", "address", "+15550111", "type", 137, "charset", 106);
        insert("content://mms/1/part", "seq", 0, "ct", "text/plain", "text", "Look at this cat");
        write(insert("content://mms/1/part", "seq", 1, "ct", "image/png"), PNG);
        // Holding the role lets the message methods run, and READ_CONTACTS lets names be looked up
        // from the two contacts above.
        app.holdSmsRole();
        grant("READ_CONTACTS");
    }

    @Test
    public void conversationsCarryNamesSnippetsUnreadCountsAndPages() throws Exception {
        twoThreads();
        // Conversations come newest first: Bob's latest message is at 4_000_000 ms and Alice's at
        // 2_000_000, so Bob's thread leads.
        List<Map<String, Object>> list = ok("getConversations");
        Map<String, Object> bob = list.get(0);
        Map<String, Object> alice = list.get(1);
        assertEquals(List.of(2L, 1L), values(list, "threadId"));
        assertEquals("Bob Jones", bob.get("name"));
        // The MMS has no subject: its text part stands in.
        assertEquals("Look at this cat", bob.get("snippet"));
        assertEquals(2, bob.get("unreadCount"));
        assertEquals(true, bob.get("hasMms"));
        assertEquals("Grüße", alice.get("snippet"));
        assertEquals(1, alice.get("unreadCount"));
        assertEquals(false, alice.get("hasMms"));
        assertEquals(2, alice.get("messageCount"));
        // limit 1 with offset 1 skips Bob's thread and leaves only Alice's thread 1.
        assertEquals(List.of(1L), values(ok("getConversations", "limit", 1, "offset", 1), "threadId"));
    }

    @Test
    public void threadIsOldestFirstWithLimitAndBeforeDate() throws Exception {
        twoThreads();
        // Messages within a thread come oldest first: Bob's SMS at 3_000_000 ms, then the MMS at
        // 4_000_000.
        List<Map<String, Object>> thread = ok("getThread", "threadId", 2);
        assertEquals(List.of("sms", "mms"), values(thread, "type"));
        Map<String, Object> mms = thread.get(1);
        assertEquals("Look at this cat", mms.get("body"));
        assertEquals("+15550111", mms.get("address"));
        assertEquals(4_000_000L, mms.get("date"));
        // The text part's uri is null, while the image part reports its own part URI.
        assertEquals(java.util.Arrays.asList(null, "content://mms/part/2"), values((List<Map<String, Object>>) mms.get("parts"), "uri"));
        // limit 1 keeps the newest message, so the single result is the MMS rather than the older
        // SMS.
        assertEquals(List.of("mms"), values(ok("getThread", "threadId", 2, "limit", 1), "type"));
        // The MMS (dated in seconds) is after the bound.
        assertEquals(List.of("sms"), values(ok("getThread", "threadId", 2, "beforeDate", 3_500_000L), "type"));
    }

    @Test
    public void searchFindsSmsAndMmsTextNewestFirstUpToTheLimit() throws Exception {
        twoThreads();
        // o occurs in Hello, 50% off_today and Look at this cat but not in Grüße; newest first
        // with limit 2 keeps the MMS and the 3_000_000 SMS and drops Hello.
        List<Map<String, Object>> hits = ok("search", "query", "o", "limit", 2);
        assertEquals(List.of("mms", "sms"), values(hits, "type"));
        assertEquals(List.of("Look at this cat", "50% off_today"), values(hits, "body"));
        assertEquals("Bob Jones", hits.get(0).get("name"));
    }

    @Test
    public void searchMatchesPercentUnderscoreAndBackslashLiterally() throws Exception {
        twoThreads();
        // Read as LIKE wildcards, % and _ would match every body, so a single hit for each shows
        // they are matched as plain characters.
        insert("content://sms/inbox", "address", "+15550122", "body", "C:\\temp", "date", 5_000_000L);
        assertEquals(List.of("50% off_today"), values(ok("search", "query", "%"), "body"));
        assertEquals(List.of("50% off_today"), values(ok("search", "query", "_"), "body"));
        assertEquals(List.of("C:\\temp"), values(ok("search", "query", "\\t"), "body"));
        // A query of only spaces returns no hits instead of matching every message.
        assertEquals(List.of(), ok("search", "query", "  "));
    }

    @Test
    public void markThreadReadCountsChangesAndCancelsTheNotification() throws Exception {
        twoThreads();
        grant("POST_NOTIFICATIONS");
        // Notification ids are 100000 plus the thread id, so thread 2 posts 100002 and thread 1
        // posts 100001.
        MmsNotifications.refreshThreadNotification(ctx, 2L);
        assertTrue(notified(100002));
        // markThreadRead returns how many rows it changed and cancels the thread's notification:
        // Bob's two unread messages the first time, then 0 because nothing is left unread.
        assertEquals((Object) 2, ok("markThreadRead", "threadId", 2));
        assertFalse(notified(100002));
        assertEquals((Object) 0, ok("markThreadRead", "threadId", 2));
    }

    @Test
    public void deleteMessageByTypeAndDeleteThreadCancellingItsNotification() throws Exception {
        twoThreads();
        grant("POST_NOTIFICATIONS");
        MmsNotifications.refreshThreadNotification(ctx, 1L);
        assertTrue(notified(100001));
        // Ids are per table: id 1 with type mms removes the MMS, and id 3 with no type removes the
        // SMS with id 3, Bob's 50% off_today.
        assertEquals((Object) 1, ok("deleteMessage", "id", 1, "type", "mms"));
        assertEquals((Object) 1, ok("deleteMessage", "id", 3));
        // An unknown type is rejected before anything is deleted, which is why SMS 2 is still
        // there for deleteThread to count.
        assertEquals("INVALID_ARGUMENT", err("deleteMessage", "id", 2, "type", "rcs"));
        // Alice's thread still holds both of its SMS, so 2 rows go, and with Bob's thread emptied
        // by the two deletes no conversation is left.
        assertEquals((Object) 2, ok("deleteThread", "threadId", 1));
        assertFalse(notified(100001));
        assertEquals(List.of(), ok("getConversations"));
    }

    @Test
    public void readPartOnlyReadsMmsPartsUpTo20MiB() throws Exception {
        twoThreads();
        assertArrayEquals(PNG, (byte[]) ok("readPart", "uri", "content://mms/part/2"));
        assertEquals("INVALID_ARGUMENT", err("readPart", "uri", "content://mms/1"));
        Uri big = insert("content://mms/1/part", "seq", 2, "ct", "video/mp4");
        // 20 * 1024 * 1024 + 1 is 20,971,521 bytes, one over the 20 MiB cap, so this part is
        // refused instead of loaded.
        write(big, new byte[20 * 1024 * 1024 + 1]);
        assertEquals("INVALID_ARGUMENT", err("readPart", "uri", big.toString()));
    }

    @Test
    public void subscriptionsAreOneLimitedDefaultEntryWithoutPhoneState() {
        // Allowed without SMS permissions.
        Map<String, Object> limited = this.<List<Map<String, Object>>>ok("getSubscriptions").get(0);
        // Without READ_PHONE_STATE the only entry is a placeholder: slot -1, limited, and marked
        // default.
        assertEquals(-1, limited.get("slot"));
        assertEquals(true, limited.get("limited"));
        assertEquals(true, limited.get("isDefault"));
        // With the permission the subscription in slot 0 is reported, unlimited and with its
        // carrier name.
        grant("READ_PHONE_STATE");
        Map<String, Object> sim = this.<List<Map<String, Object>>>ok("getSubscriptions").get(0);
        assertEquals(0, sim.get("slot"));
        assertEquals(false, sim.get("limited"));
        assertEquals("Stand-in Mobile", sim.get("carrier"));
    }

    @Test
    public void sendSmsToEachDistinctAddressOnceWithOutboxRowTrackerAndIntents() {
        app.holdSmsRole();
        // Addresses are trimmed, empty ones dropped and duplicates removed after trimming, so four
        // inputs become two sends, to +15550100 and +15550122.
        List<Map<String, Object>> sent = ok("sendSms", "addresses",
                List.of(" +15550100 ", "", "+15550100", "+15550122"), "body", "Meeting at 5");
        assertEquals(List.of("+15550100", "+15550122"), values(sent, "address"));
        // Each returned id is the _id of an outbox row, and both lists come out in the same order.
        assertEquals(values(sent, "id"), rows("content://sms/outbox", "_id"));
        for (Map<String, Object> message : sent) {
            // The tracker keeps one key per message, m followed by its id, in the sms_send_tracker
            // preferences.
            assertTrue(ctx.getSharedPreferences("sms_send_tracker", 0).contains("m" + message.get("id")));
        }
        assertEquals(2, RadioShadow.sends.size());
        for (RadioShadow.Send send : RadioShadow.sends) {
            // Each radio send gets both a sent and a delivery intent for its first part.
            assertTrue(send.sent.get(0) != null && send.delivered.get(0) != null);
        }
        // Exactly one user_sent trigger is logged for the call, not one per address.
        assertEquals(1, ShadowLog.getLogsForTag("GatewayTriggers").stream().filter(l -> l.msg.endsWith("user_sent")).count());
        // Still holding the SMS permissions, but no longer the default SMS app.
        shadowOf(ctx.getSystemService(RoleManager.class)).removeHeldRole(RoleManager.ROLE_SMS);
        assertEquals("NOT_DEFAULT_SMS_APP", err("sendSms", "addresses", List.of("+15550100"), "body", "Hi"));
    }

    @Test
    public void searchContactsNeedsReadContactsDedupsAndLimitsAndNamesRefresh() throws Exception {
        // The two Bob Jones entries differ only in how the number is written, and Bobby Tables
        // shares the number, so results are merged by name and number together.
        TelephonyProviderStandIn.addContact(ctx, "Bob Jones", "+15550111");
        TelephonyProviderStandIn.addContact(ctx, "Bob Jones", "+1 555-0111");
        TelephonyProviderStandIn.addContact(ctx, "Bobby Tables", "+15550111");
        // Without READ_CONTACTS the search returns an empty list instead of an error.
        assertEquals(List.of(), ok("searchContacts", "query", "Bob"));
        grant("READ_CONTACTS");
        List<Map<String, Object>> found = ok("searchContacts", "query", "Bob");
        assertEquals(List.of("Bob Jones", "Bobby Tables"), values(found, "name"));
        assertEquals("Mobile", found.get(0).get("label"));
        // With no query at all and limit 1, exactly one contact comes back.
        assertEquals(1, this.<List<?>>ok("searchContacts", "limit", 1).size());

        // A contact added later is named only once the cached names are dropped.
        app.holdSmsRole();
        insert("content://sms/inbox", "address", "+15550199", "body", "Hi");
        // This listing finds no name for +15550199, and because names are cached, adding Carol
        // right after still leaves the next listing unnamed.
        assertNull(this.<List<Map<String, Object>>>ok("getConversations").get(0).get("name"));
        TelephonyProviderStandIn.addContact(ctx, "Carol", "+15550199");
        assertNull(this.<List<Map<String, Object>>>ok("getConversations").get(0).get("name"));
        assertEquals(true, ok("refreshContactNames"));
        assertEquals("Carol", this.<List<Map<String, Object>>>ok("getConversations").get(0).get("name"));
    }

    @Test
    public void permissionStateDefaultRoleRequestAndNotificationSettings() {
        // A fresh harness holds neither the role nor the SMS permissions, so both flags are false.
        Map<String, Object> state = ok("getPermissionState");
        assertEquals(false, state.get("isDefault"));
        assertEquals(false, state.get("sms"));
        assertEquals(false, ok("isDefaultSmsApp"));

        // The system's role dialog is shown; the user accepts it.
        shadowOf(ctx.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        AppHarness.Reply reply = new AppHarness.Reply();
        // requestDefaultSmsRole answers only once the role activity returns a result, so the reply
        // stays open after the dialog is started.
        app.dart().callMethod(CH, "requestDefaultSmsRole", null, reply);
        AppHarness.idle();
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        assertFalse(reply.done);
        // Holding the role before the result arrives is what makes the reply true.
        app.holdSmsRole();
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppHarness.await(() -> reply.done);
        assertEquals(true, reply.value);
        assertEquals(true, ok("isDefaultSmsApp"));
        state = ok("getPermissionState");
        // roleAvailable follows the addAvailableRole call above.
        assertEquals(true, state.get("roleAvailable"));
        assertEquals(true, state.get("sms"));

        // The call answers true and starts the app notification settings screen for this package.
        assertEquals(true, ok("openNotificationSettings"));
        Intent settings = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(ctx.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void errorsMapToTheirCodes() {
        // Without the SMS permissions every message method but getSubscriptions is refused.
        AppHarness.Reply refused = app.call(CH, "getConversations", null);
        assertEquals("NOT_DEFAULT_SMS_APP", refused.errorCode);
        // A refusal carries the current isDefault value as its error details.
        assertEquals(Map.of("isDefault", false), refused.errorDetails);
        // readPart is refused like the other message methods, even for a well-formed part URI.
        assertEquals("NOT_DEFAULT_SMS_APP", err("readPart", "uri", "content://mms/part/1"));
        app.holdSmsRole();
        // A missing threadId and a threadId sent as a string are both INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", err("getThread"));
        assertEquals("INVALID_ARGUMENT", err("deleteThread", "threadId", "1"));
        // Addresses that all trim to empty, or a blank body, are rejected before any radio send,
        // as the empty sends list confirms.
        assertEquals("INVALID_ARGUMENT", err("sendSms", "addresses", List.of(" ", ""), "body", "Hi"));
        assertEquals("INVALID_ARGUMENT", err("sendSms", "addresses", List.of("+15550100"), "body", " "));
        assertTrue(RadioShadow.sends.isEmpty());
        // With FailingProvider registered under the mms-sms authority the conversation query
        // throws: a SecurityException maps to PERMISSION_DENIED and an IllegalStateException to
        // PROVIDER_ERROR.
        Robolectric.setupContentProvider(FailingProvider.class, "mms-sms");
        FailingProvider.failure = new SecurityException("denied");
        assertEquals("PERMISSION_DENIED", err("getConversations"));
        FailingProvider.failure = new IllegalStateException("broken");
        assertEquals("PROVIDER_ERROR", err("getConversations"));
        // A method the channel does not handle answers notImplemented.
        assertTrue(app.call(CH, "getMessages", null).notImplemented);
    }

    @Test
    public void snippetsFallBackToPartLabelsAndDecodeTheirCharset() throws Exception {
        app.holdSmsRole();
        // UTF-8 bytes read as ISO-8859-1 make a garbled subject; with its sub_cs charset the
        // snippet comes back as Grüße.
        String utf8AsIso = new String("Grüße".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        insert("content://mms/inbox", "thread_id", Telephony.Threads.getOrCreateThreadId(ctx, "+15550177"),
                "date", 2_000L, "m_type", 132, "sub", utf8AsIso, "sub_cs", 106);
        // This MMS has no subject and only an image/jpeg part, so its snippet falls back to Photo;
        // its 1_000 s date sorts it after the 2_000 s one.
        insert("content://mms/inbox", "thread_id", Telephony.Threads.getOrCreateThreadId(ctx, "+15550188"),
                "date", 1_000L, "m_type", 132);
        insert("content://mms/2/part", "ct", "image/jpeg");
        assertEquals(List.of("Grüße", "Photo"), values(ok("getConversations"), "snippet"));
        // With charset 0, decode returns the text unchanged.
        assertEquals("Grüße", MmsCharsets.decode(0, "Grüße"));

        // An SMS with a null body gives an empty snippet; an MMS with an empty body and no parts
        // gives MMS.
        assertEquals("", MessagingUtils.getSnippet(message("sms", null)));
        assertEquals("MMS", MessagingUtils.getSnippet(message("mms", "")));
        // Each MIME type maps to a part label: both vcard forms give Contact, and application/pdf
        // gets the generic Attachment.
        String[][] labels = {{"video/mp4", "Video"}, {"audio/amr", "Audio"}, {"text/x-vcard", "Contact"},
                {"text/vcard", "Contact"}, {"application/pdf", "Attachment"}};
        for (String[] label : labels) {
            Map<String, Object> part = new HashMap<>();
            part.put("mime", label[0]);
            Map<String, Object> mms = message("mms", "");
            mms.put("parts", List.of(part));
            assertEquals(label[1], MessagingUtils.getSnippet(mms));
        }
    }

    /** A provider that fails every query, standing in for one that refuses or breaks. */
    public static class FailingProvider extends ContentProvider {
        /**
         * Every provider method throws this; a test sets it before each call, so the same provider
         * gives a SecurityException and then an IllegalStateException.
         */
        static RuntimeException failure;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { throw failure; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { throw failure; }
        public int delete(Uri uri, String s, String[] a) { throw failure; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { throw failure; }
    }

    private static Map<String, Object> message(String type, String body) {
        Map<String, Object> m = new HashMap<>();
        m.put("type", type);
        m.put("body", body);
        return m;
    }

    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Keys sit at even indexes with their values right after; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private <T> T ok(String method, Object... kv) {
        AppHarness.Reply reply = app.call(CH, method, args(kv));
        // The failure message names the method and the reply, so an unexpected error code shows
        // which call failed.
        assertNull(method + ": " + reply, reply.errorCode);
        // The cast is unchecked, so a wrong T only fails where the caller uses the value.
        return (T) reply.value;
    }

    private String err(String method, Object... kv) {
        // null when the call succeeded.
        return app.call(CH, method, args(kv)).errorCode;
    }

    private static List<Object> values(List<Map<String, Object>> maps, String key) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : maps) out.add(m.get(key));
        return out;
    }

    private List<Object> rows(String uri, String column) {
        List<Object> out = new ArrayList<>();
        // Rows are sorted by _id and read as longs so they compare directly with the ids sendSms
        // returned.
        try (Cursor c = ctx.getContentResolver().query(Uri.parse(uri), new String[]{column}, null, null, "_id")) {
            while (c.moveToNext()) out.add(c.getLong(0));
        }
        return out;
    }

    private Uri insert(String uri, Object... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            // Every number is stored as a long and every other value as a String; any other type
            // fails the cast.
            if (v instanceof Number) values.put((String) kv[i], ((Number) v).longValue());
            else values.put((String) kv[i], (String) v);
        }
        // The new row's URI, which write uses to fill a part's data.
        return ctx.getContentResolver().insert(Uri.parse(uri), values);
    }

    private void write(Uri uri, byte[] data) throws Exception {
        try (OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
            out.write(data);
        }
    }

    private void grant(String permission) {
        // Permissions are named without the android.permission. prefix.
        shadowOf((Application) ctx).grantPermissions("android.permission." + permission);
    }

    private boolean notified(int id) {
        // Matches active notifications by id only, ignoring tags.
        for (StatusBarNotification n : ctx.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == id) return true;
        }
        return false;
    }
}
