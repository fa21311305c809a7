package app.elrolio.testing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The radio: Robolectric's SmsManager shadow, keeping every send and MMS request (not only the
 * last) so that a test or the example can answer them with the radio's result codes.
 */
@Implements(SmsManager.class)
public class RadioShadow extends ShadowSmsManager {
    public static final List<Send> sends = new ArrayList<>();
    public static final List<Mms> mms = new ArrayList<>();

    /** One SMS handed to the radio, with one sent and one delivery intent a part. */
    public static final class Send {
        public final String address;
        public final List<String> parts;
        public final List<PendingIntent> sent;
        public final List<PendingIntent> delivered;
        public boolean sentAnswered;
        public boolean deliveredAnswered;

        Send(String address, List<String> parts, List<PendingIntent> sent, List<PendingIntent> delivered) {
            this.address = address;
            this.parts = parts;
            this.sent = sent;
            this.delivered = delivered;
        }
    }

    /** One MMS download ("download") or send ("send", such as a notify response). */
    public static final class Mms {
        public final String kind;
        public final String location;
        public final Uri contentUri;
        public final PendingIntent result;
        public boolean answered;

        Mms(String kind, String location, Uri contentUri, PendingIntent result) {
            this.kind = kind;
            this.location = location;
            this.contentUri = contentUri;
            this.result = result;
        }
    }

    public static void clear() {
        sends.clear();
        mms.clear();
    }

    @Implementation
    protected void sendTextMessage(String destination, String scAddress, String text, PendingIntent sent, PendingIntent delivered) {
        super.sendTextMessage(destination, scAddress, text, sent, delivered);
        sends.add(new Send(destination, List.of(text), listOf(sent), listOf(delivered)));
    }

    @Implementation
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        super.sendMultipartTextMessage(destination, scAddress, parts, sent, delivered);
        sends.add(new Send(destination, new ArrayList<>(parts), copy(sent), copy(delivered)));
    }

    @Implementation
    protected void downloadMultimediaMessage(Context context, String location, Uri contentUri, Bundle config, PendingIntent result) {
        super.downloadMultimediaMessage(context, location, contentUri, config, result);
        mms.add(new Mms("download", location, contentUri, result));
    }

    @Implementation
    protected void sendMultimediaMessage(Context context, Uri contentUri, String location, Bundle config, PendingIntent result) {
        super.sendMultimediaMessage(context, contentUri, location, config, result);
        mms.add(new Mms("send", location, contentUri, result));
    }

    /** Fires the sent intents of every send not answered yet; codes[i] for part i (the last repeats). */
    public static int answerSent(Context context, int... codes) throws PendingIntent.CanceledException {
        int count = 0;
        for (Send send : sends) {
            if (send.sentAnswered) continue;
            send.sentAnswered = true;
            for (int i = 0; i < send.sent.size(); i++) {
                PendingIntent pi = send.sent.get(i);
                if (pi != null) pi.send(context, codes[Math.min(i, codes.length - 1)], null);
            }
            count++;
        }
        return count;
    }

    /** Fires the delivery intents with a 3GPP status report of the given TP-Status (0 delivered, 0x40+ failed). */
    public static int answerDelivered(Context context, int tpStatus) throws PendingIntent.CanceledException {
        int count = 0;
        for (Send send : sends) {
            if (!send.sentAnswered || send.deliveredAnswered) continue;
            send.deliveredAnswered = true;
            for (PendingIntent pi : send.delivered) {
                if (pi == null) continue;
                Intent fill = new Intent().putExtra("pdu", statusReport(tpStatus)).putExtra("format", "3gpp");
                pi.send(context, Activity.RESULT_OK, fill);
            }
            count++;
        }
        return count;
    }

    /**
     * Answers every MMS request not answered yet with the result code; a download first writes
     * the PDU (when given) to the content URI the app handed over.
     */
    public static int answerMms(Context context, int code, byte[] pdu) throws Exception {
        int count = 0;
        for (Mms request : mms) {
            if (request.answered) continue;
            request.answered = true;
            if (request.kind.equals("download") && pdu != null) {
                try (java.io.OutputStream out = context.getContentResolver().openOutputStream(request.contentUri)) {
                    out.write(pdu);
                }
            }
            if (request.result != null) request.result.send(context, code, null);
            count++;
        }
        return count;
    }

    /** A 3GPP SMS-STATUS-REPORT: no SMSC, MR 0, recipient 1234, two timestamps, the status. */
    public static byte[] statusReport(int tpStatus) {
        byte[] ts = {0x62, 0x21, 0x71, 0x00, 0x00, 0x00, 0x00};
        byte[] pdu = new byte[2 + 2 + 1 + 2 + 7 + 7 + 1 + 1];
        int i = 0;
        pdu[i++] = 0x00;          // SMSC length
        pdu[i++] = 0x06;          // SMS-STATUS-REPORT
        pdu[i++] = 0x00;          // message reference
        pdu[i++] = 0x04;          // recipient: 4 digits
        pdu[i++] = (byte) 0x81;   // unknown type, ISDN
        pdu[i++] = 0x21;
        pdu[i++] = 0x43;
        System.arraycopy(ts, 0, pdu, i, 7);
        i += 7;
        System.arraycopy(ts, 0, pdu, i, 7);
        i += 7;
        pdu[i++] = (byte) tpStatus;
        return java.util.Arrays.copyOf(pdu, i);
    }

    private static List<PendingIntent> listOf(PendingIntent pi) {
        List<PendingIntent> list = new ArrayList<>();
        list.add(pi);
        return list;
    }

    private static List<PendingIntent> copy(List<PendingIntent> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
