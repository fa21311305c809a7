/*
 * Checks the per-thread message notification that MmsNotifications builds from unread SMS rows,
 * and the Reply and Mark-as-read actions on it. Each test inserts inbox rows with incoming,
 * refreshes the notification, then fires its actions through their PendingIntents with tap, just
 * as the system would. find and notification look up active notifications by id. The ids follow
 * fixed offsets: 100000 + thread for a conversation, 600000 + thread for a send failure and 1999
 * for the summary, whose title counts the conversations.
 */
package app.elrolio.app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;

import app.elrolio.messaging.MmsNotifications;
import app.elrolio.testing.AppHarness;
import app.elrolio.testing.RadioShadow;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.telephony.TelephonyProviderStandIn;

/**
 * The thread notification and its Reply and Mark-as-read actions, fired as the system fires
 * them into NotificationActionReceiver. Nothing in the app posts it for a plain incoming SMS (it
 * has no SMS_DELIVER receiver), so the tests call MmsNotifications.refreshThreadNotification as
 * the app's receivers do after storing an incoming message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioShadow.class)
public class NotificationActionReceiverTest {
    /**
     * CAROL gets a contact name in setUp and DAN none, so titles show a name for one and the raw
     * number for the other.
     */
    private static final String CAROL = "+15550181";
    private static final String DAN = "+15550182";
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        RadioShadow.clear();
        app = new AppHarness();
        app.holdSmsRole();
        // READ_CONTACTS is granted so that the contact added next can supply the title "Carol
        // King".
        Shadows.shadowOf((Application) app.context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS);
        TelephonyProviderStandIn.addContact(app.context, "Carol King", CAROL);
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void replyAndMarkReadFromTheNotification() throws Exception {
        long thread = Telephony.Threads.getOrCreateThreadId(app.context, CAROL);
        incoming(thread, CAROL, "Are you coming tonight?", 1);
        incoming(thread, CAROL, "Bring the map", 2);
        MmsNotifications.refreshThreadNotification(app.context, thread);
        // The conversation notification's id is 100000 plus the thread id.
        int id = 100000 + (int) thread;
        Notification shown = notification(id);
        assertEquals("Carol King", shown.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(2, messages(shown).length);

        // Reply sends the typed text to the thread's address and adds it to the notification as a
        // third line.
        tap(id, "Reply", "On my way");
        RadioShadow.Send send = RadioShadow.sends.get(0);
        assertEquals(CAROL, send.address);
        assertEquals(List.of("On my way"), send.parts);
        Notification updated = notification(id);
        Bundle[] lines = messages(updated);
        assertEquals(3, lines.length);
        assertEquals("On my way", lines[2].getCharSequence("text"));
        // The post-reply update carries FLAG_ONLY_ALERT_ONCE while the first post did not, so only
        // the original notification alerts.
        assertTrue((updated.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertTrue((shown.flags & Notification.FLAG_ONLY_ALERT_ONCE) == 0);

        // Mark as read leaves no row that unread counts, and it cancels both the conversation
        // notification and the summary (1999).
        tap(id, "Mark as read", null);
        assertEquals(0, unread(thread));
        assertNull(find(id));
        assertNull(find(1999));
    }

    /** Ids per thread (100000 + thread), at most 8 unread lines, names, and the summary's thread count. */
    @Test
    public void notificationIdsAndSummaryCount() throws Exception {
        long single = Telephony.Threads.getOrCreateThreadId(app.context, CAROL);
        // Eleven messages, m0 to m10, a minute apart; with at most 8 lines the first one shown is
        // m3 (11 - 8 = 3) and the last is m10.
        for (int i = 0; i < 11; i++) incoming(single, CAROL, "m" + i, i);
        long group = Telephony.Threads.getOrCreateThreadId(app.context, Set.of(CAROL, DAN));
        incoming(group, CAROL, "hello all", 20);
        incoming(group, DAN, "hi", 21);
        MmsNotifications.refreshThreadNotification(app.context, single);
        MmsNotifications.refreshThreadNotification(app.context, group);

        Bundle[] lines = messages(notification(100000 + (int) single));
        assertEquals(8, lines.length);
        assertEquals("m3", lines[0].getCharSequence("text"));
        assertEquals("m10", lines[7].getCharSequence("text"));
        Notification both = notification(100000 + (int) group);
        // A known contact shows by name and an unknown one by number, joined with ", " in the
        // order asserted.
        assertEquals("Carol King, " + DAN, both.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE));
        // a reply goes to every address of the thread
        tap(100000 + (int) group, "Reply", "See you both");
        assertEquals(CAROL, RadioShadow.sends.get(0).address);
        assertEquals(DAN, RadioShadow.sends.get(1).address);
        // The summary counts the two threads that have conversation notifications.
        assertEquals("2 conversations", title(1999));

        // The not-sent notification uses 600000 + thread and leaves the summary's count at two.
        MmsNotifications.showMessageNotSent(single, app.context, CAROL);
        assertEquals("Message not sent", title(600000 + (int) single));
        assertEquals("2 conversations", title(1999));

        // nothing unread left: the refresh cancels the thread's notification
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Only read is set to 1 and seen stays 0, yet the refresh still cancels the group's
        // notification, and the summary falls to the singular "1 conversation".
        app.context.getContentResolver().update(Telephony.Sms.CONTENT_URI, read, "thread_id = ?", new String[]{String.valueOf(group)});
        MmsNotifications.refreshThreadNotification(app.context, group);
        assertNull(find(100000 + (int) group));
        assertEquals("1 conversation", title(1999));
    }

    /** Fires a notification action as the system does; a reply carries the typed text as RemoteInput results. */
    private void tap(int id, String title, String text) throws Exception {
        // Only the first action whose title matches is fired; the typed text is added under
        // "reply_text" through RemoteInput.addResultsToIntent, and a null text sends an empty
        // fill-in Intent.
        for (Notification.Action action : notification(id).actions) {
            if (!action.title.toString().equals(title)) continue;
            Intent fill = new Intent();
            if (text != null) {
                Bundle typed = new Bundle();
                typed.putCharSequence("reply_text", text);
                android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, typed);
            }
            // Sending with the fill-in Intent merges the RemoteInput results into the broadcast;
            // the drain lets NotificationActionReceiver's work finish before the caller asserts.
            action.actionIntent.send(app.context, 0, fill);
            AppHarness.drainBackground();
            return;
        }
        throw new AssertionError("no action " + title);
    }

    private void incoming(long thread, String address, String body, int minute) {
        ContentValues v = new ContentValues();
        v.put("thread_id", thread);
        v.put("address", address);
        v.put("body", body);
        // Each message is dated minute minutes after a fixed base, so the minute argument fixes
        // the order of the notification's lines.
        v.put("date", 1765900000000L + minute * 60000L);
        v.put("read", 0);
        v.put("seen", 0);
        app.context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
    }

    private int unread(long thread) {
        // A row counts as unread while either flag is 0, so the count reaches 0 only once both
        // read and seen are set.
        try (Cursor c = app.context.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"_id"},
                "thread_id = ? AND (read = 0 OR seen = 0)", new String[]{String.valueOf(thread)}, null)) {
            return c.getCount();
        }
    }

    private static Bundle[] messages(Notification n) {
        // EXTRA_MESSAGES holds one Bundle per line, with the body under "text"; copying them into
        // a Bundle[] lets tests index the lines.
        Parcelable[] lines = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        Bundle[] out = new Bundle[lines.length];
        for (int i = 0; i < lines.length; i++) out[i] = (Bundle) lines[i];
        return out;
    }

    private String title(int id) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private Notification notification(int id) {
        Notification n = find(id);
        // Unlike find, which returns null so tests can check that a notification is gone, this
        // fails the test when the id is not active.
        if (n == null) throw new AssertionError("no notification " + id);
        return n;
    }

    private Notification find(int id) {
        for (android.service.notification.StatusBarNotification sbn
                : app.context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (sbn.getId() == id) return sbn.getNotification();
        }
        return null;
    }
}
