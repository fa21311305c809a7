/*
 * Follows an SMS from the send call to its provider row as sent and delivered results come back.
 * Messages go out through the sms_flow/messages channel or SmsSender, and RadioShadow records each
 * send with one sent and one delivered PendingIntent per part. The tests fire those intents with
 * chosen result codes, as the radio would. Each check reads the row's type, status and error_code,
 * the sms_send_tracker preferences, the messageChanged calls on the channel, and the not-sent
 * notification. A background drain follows every fired result.
 */
package app.elrolio.app.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.elrolio.testing.AppHarness;
import app.elrolio.testing.RadioShadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import sending.SmsSender;
import standin.telephony.TelephonyProviderStandIn;

/** The radio's sent and delivered broadcasts, delivered to the manifest's SendResultReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioShadow.class)
public class SendResultReceiverTest {
    /** 181 GSM characters: two parts. */
    private static final String TWO_PARTS = "Meet at the north entrance of the station at half past six. "
            + "If the trains run late I will send another message, and if nobody is there at seven, "
            + "we go on to the restaurant.";
    private AppHarness app;
    /**
     * Arguments of each messageChanged call the app makes on sms_flow/messages, in arrival order;
     * tests look at the last one.
     */
    private final List<Map<?, ?>> changes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        RadioShadow.clear();
        app = new AppHarness();
        app.holdSmsRole();
        Shadows.shadowOf((Application) app.context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS);
        TelephonyProviderStandIn.addContact(app.context, "Bob Jones", "+15550171");
        app.start(null);
        // The handler answers every call with success(null) and records arguments only for
        // messageChanged.
        app.dart().setDartMethodCallHandler("sms_flow/messages", (call, result) -> {
            if (call.method.equals("messageChanged")) changes.add((Map<?, ?>) call.arguments);
            result.success(null);
        });
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void sentAndDeliveredBroadcastsMoveTheRow() throws Exception {
        // sendSms over the channel returns a list with one map per message, holding its provider
        // id and its part count.
        List<?> sent = (List<?>) app.call("sms_flow/messages", "sendSms",
                Map.of("addresses", List.of("+15550171"), "body", TWO_PARTS)).value;
        Map<?, ?> message = (Map<?, ?>) sent.get(0);
        long id = ((Number) message.get("id")).longValue();
        assertEquals(2, message.get("parts"));
        // Type 4 and status 32 are Telephony's outbox type and pending status, and there is no
        // error code yet.
        assertEquals("4 32 0", row(id));

        // Once the sent result is answered (answerSent returns 1 here), the row moves to type 2,
        // sent, and still waits for delivery.
        assertEquals(1, RadioShadow.answerSent(app.context, Activity.RESULT_OK));
        AppHarness.drainBackground();
        assertEquals("2 32 0", row(id));
        // The change sent on the channel carries the new type 2 and the recipient address.
        assertEquals(2, changes.get(changes.size() - 1).get("type"));
        assertEquals("+15550171", changes.get(changes.size() - 1).get("address"));

        assertEquals(1, RadioShadow.answerDelivered(app.context, 0));
        AppHarness.drainBackground();
        // After the delivery answer the status becomes 0, complete, and sms_send_tracker is left
        // empty.
        assertEquals("2 0 0", row(id));
        assertTrue(app.context.getSharedPreferences("sms_send_tracker", 0).getAll().isEmpty());
    }

    /** Parts add up: every part must be sent, any failed part fails the message, delivery waits for every part. */
    @Test
    public void multipartResultsAggregate() throws Exception {
        // Three two-part sends; sent and delivered pick one by its index in RadioShadow.sends, 0
        // to 2 in this order.
        long allSent = SmsSender.sendSms(app.context, "+15550171", TWO_PARTS, null, null).id;
        long secondFails = SmsSender.sendSms(app.context, "+15550171", TWO_PARTS, null, null).id;
        long firstFails = SmsSender.sendSms(app.context, "+15550171", TWO_PARTS, null, null).id;

        // With one of two parts sent, the row stays in the outbox and stays tracked.
        sent(0, 0, Activity.RESULT_OK, null);
        assertEquals("4 32 0", row(allSent));
        assertTrue(tracked(allSent));
        sent(0, 1, Activity.RESULT_OK, null);
        assertEquals("2 32 0", row(allSent));

        sent(1, 0, Activity.RESULT_OK, null);
        // RESULT_ERROR_GENERIC_FAILURE with the radio's own error code
        sent(1, 1, 1, 38);
        // The errorCode extra, 38, lands in error_code, and the row becomes type 5 with status 64,
        // failed and no longer tracked.
        assertEquals("5 64 38", row(secondFails));
        assertEquals(5, changes.get(changes.size() - 1).get("type"));
        assertFalse(tracked(secondFails));

        // RESULT_ERROR_NO_SERVICE without an error code; the later success changes nothing
        sent(2, 0, 4, null);
        sent(2, 1, Activity.RESULT_OK, null);
        // With no errorCode extra the result code 4 itself is stored as error_code; once failed,
        // the row ignores the second part's success.
        assertEquals("5 64 4", row(firstFails));

        long thread = android.provider.Telephony.Threads.getOrCreateThreadId(app.context, "+15550171");
        // The not-sent notification's id is 600000 + thread, and its text names the contact added
        // in setUp.
        Notification notSent = notification(600000 + (int) thread);
        assertEquals("Message not sent", notSent.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("To Bob Jones. Open the conversation to try again.", notSent.extras.getCharSequence(Notification.EXTRA_TEXT));

        // A report for one of the two parts keeps the row pending and tracked; only the second
        // part's report completes it and untracks it.
        delivered(0, 0, new Intent().putExtra("pdu", RadioShadow.statusReport(0)).putExtra("format", "3gpp"), Activity.RESULT_OK);
        assertEquals("2 32 0", row(allSent));
        assertTrue(tracked(allSent));
        delivered(0, 1, new Intent().putExtra("pdu", RadioShadow.statusReport(0)).putExtra("format", "3gpp"), Activity.RESULT_OK);
        assertEquals("2 0 0", row(allSent));
        assertFalse(tracked(allSent));
    }

    /** A send that SmsManager refuses (here: no destination) fails at once, and says so as type 5. */
    @Test
    public void refusedSendFailsAtOnce() throws Exception {
        // With an empty destination the row fails without any sent result being fired, and
        // error_code stays 0.
        long id = SmsSender.sendSms(app.context, "", "hello", null, null).id;
        AppHarness.idle();
        assertEquals("5 64 0", row(id));
        assertFalse(tracked(id));
        assertEquals(5, changes.get(changes.size() - 1).get("type"));
    }

    /** The delivery report's status: 3gpp TP-Status and 3gpp2 error classes, or the result code without a PDU. */
    @Test
    public void deliveryStatusMapping() throws Exception {
        // Each case gives the report PDU, its format, the delivery result code and the expected
        // status; e.g. TP-Status 0x45 and 3gpp2 error class 3 both give 64, and RESULT_CANCELED
        // with no PDU gives 64 too.
        Object[][] cases = {
                {RadioShadow.statusReport(0x00), "3gpp", Activity.RESULT_OK, 0},
                {RadioShadow.statusReport(0x20), "3gpp", Activity.RESULT_OK, 32},
                {RadioShadow.statusReport(0x45), "3gpp", Activity.RESULT_OK, 64},
                {status3gpp2(0), "3gpp2", Activity.RESULT_OK, 0},
                {status3gpp2(2), "3gpp2", Activity.RESULT_OK, 32},
                {status3gpp2(3), "3gpp2", Activity.RESULT_OK, 64},
                {null, null, Activity.RESULT_OK, 0},
                {null, null, Activity.RESULT_CANCELED, 64},
        };
        long[] ids = new long[cases.length];
        // Each case gets its own single-part send, so case i's delivered intent is
        // sends.get(i).delivered.get(0).
        for (int i = 0; i < cases.length; i++) ids[i] = SmsSender.sendSms(app.context, "+15550171", "case " + i, null, null).id;
        // One sent answer moves all eight rows to type 2, so each then waits only for its delivery
        // result.
        RadioShadow.answerSent(app.context, Activity.RESULT_OK);
        AppHarness.drainBackground();
        for (int i = 0; i < cases.length; i++) {
            // Cases without a PDU fire the delivered intent with no fill-in Intent, so only the
            // result code reaches the receiver.
            Intent fill = cases[i][0] == null ? null : new Intent().putExtra("pdu", (byte[]) cases[i][0]).putExtra("format", (String) cases[i][1]);
            delivered(i, 0, fill, (Integer) cases[i][2]);
            assertEquals("case " + i, "2 " + cases[i][3] + " 0", row(ids[i]));
            // the tracker keeps a message only while its delivery is pending
            assertEquals("case " + i, cases[i][3].equals(32), tracked(ids[i]));
        }
    }

    private void sent(int send, int part, int code, Integer errorCode) throws Exception {
        // sends.get(send).sent holds one PendingIntent per part; code becomes the broadcast's
        // result code, and errorCode, when given, is added as an int extra.
        PendingIntent pi = RadioShadow.sends.get(send).sent.get(part);
        pi.send(app.context, code, errorCode == null ? null : new Intent().putExtra("errorCode", (int) errorCode));
        AppHarness.drainBackground();
    }

    private void delivered(int send, int part, Intent fill, int code) throws Exception {
        RadioShadow.sends.get(send).delivered.get(part).send(app.context, code, fill);
        AppHarness.drainBackground();
    }

    private boolean tracked(long id) {
        // The tracker keys a message as "m" followed by its provider id.
        return app.context.getSharedPreferences("sms_send_tracker", 0).contains("m" + id);
    }

    /** "type status error_code" of the provider row. */
    private String row(long id) {
        try (Cursor c = app.context.getContentResolver().query(Uri.parse("content://sms/" + id),
                new String[]{"type", "status", "error_code"}, null, null, null)) {
            // Asserting moveToFirst makes a missing row fail here instead of in the getInt calls.
            assertTrue(c.moveToFirst());
            return c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2);
        }
    }

    private Notification notification(int id) {
        for (android.service.notification.StatusBarNotification sbn
                : app.context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (sbn.getId() == id) return sbn.getNotification();
        }
        throw new AssertionError("no notification " + id);
    }

    /**
     * A CDMA delivery acknowledgement as the radio hands it over: the SMS envelope (point-to-point,
     * teleservice WMT, address 1234), then bearer data with the message identifier (type 4,
     * delivery ack) and the message status (error class, status 0).
     */
    private static byte[] status3gpp2(int errorClass) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(4098);
        out.writeInt(0);
        out.write(new byte[]{0, 0, 0, 0, 4, 1, 2, 3, 4});
        out.writeInt(0);
        out.write(new byte[]{0, 0, 0});
        // The error class goes in the top two bits of the last octet, e.g. 3 << 6 = 192, with the
        // status bits left 0.
        byte[] bearer = {0, 3, 0x40, 0x00, 0x10, 20, 1, (byte) (errorClass << 6)};
        // The bearer data is written with its length as an int in front of it.
        out.writeInt(bearer.length);
        out.write(bearer);
        return bytes.toByteArray();
    }
}
