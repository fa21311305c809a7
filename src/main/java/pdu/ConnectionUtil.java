package pdu;

import android.content.Context;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.NotifyRespInd;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;

import java.nio.charset.StandardCharsets;

import mms.MmsMessage;

/**
 * The two PDUs of the download handshake, over the served PDU library (pdu_alt): the incoming
 * M-Notification.ind and the outgoing M-NotifyResp.ind.
 */
public final class ConnectionUtil {
    private ConnectionUtil() {
    }

    /**
     * Parses the WAP push data as an M-Notification.ind. Returns null for anything else, or for a
     * notification without X-Mms-Content-Location (there is nothing to download).
     */
    public static MmsMessage parseMessage(byte[] data) {
        if (data == null) return null;
        GenericPdu pdu = new PduParser(data, false).parse();
        if (!(pdu instanceof NotificationInd)) return null;
        NotificationInd ind = (NotificationInd) pdu;
        byte[] location = ind.getContentLocation();
        if (location == null || location.length == 0) return null;
        byte[] transactionId = ind.getTransactionId();
        EncodedStringValue from = ind.getFrom();
        EncodedStringValue subject = ind.getSubject();
        return new MmsMessage(
                new String(location, StandardCharsets.ISO_8859_1),
                transactionId != null ? new String(transactionId, StandardCharsets.ISO_8859_1) : null,
                from != null ? from.getString() : null,
                subject != null ? subject.getString() : null,
                ind.getMessageSize(),
                ind.getExpiry());
    }

    /**
     * The M-NotifyResp.ind (status retrieved) for the transaction, or null without a transaction id.
     */
    public static byte[] buildNotifyResponse(Context context, String transactionId) throws InvalidHeaderValueException {
        if (transactionId == null) return null;
        return new PduComposer(context, new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION,
                transactionId.getBytes(StandardCharsets.ISO_8859_1), PduHeaders.STATUS_RETRIEVED)).make();
    }
}
