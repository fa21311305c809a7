/*
 * Carries one retrieved MMS from the parser to the code that stores it, as final public fields set
 * once by the constructor and never changed afterward. The constructor keeps the references it is
 * given, so to, cc and parts are the caller's own lists.
 */
package mms;

import com.google.android.mms.pdu_alt.EncodedStringValue;

import java.util.List;

/**
 * A parsed M-Retrieve.conf: the headers MmsDownloadTask stores and its parts. date is in seconds;
 * the int headers are 0 when absent.
 */
public final class RetrievedMms {
    public final EncodedStringValue from;
    public final List<EncodedStringValue> to;
    public final List<EncodedStringValue> cc;
    public final EncodedStringValue subject;
    public final long date;
    public final String messageId;
    public final String contentType;
    public final int version;
    public final int priority;
    public final int deliveryReport;
    public final int readReport;
    public final int status;
    public final List<MmsPart> parts;

    /**
     * Parameters follow the field order; every value, null included, is stored as passed, with no
     * check.
     */
    public RetrievedMms(EncodedStringValue from, List<EncodedStringValue> to, List<EncodedStringValue> cc,
                        EncodedStringValue subject, long date, String messageId, String contentType, int version,
                        int priority, int deliveryReport, int readReport, int status, List<MmsPart> parts) {
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.date = date;
        this.messageId = messageId;
        this.contentType = contentType;
        this.version = version;
        this.priority = priority;
        this.deliveryReport = deliveryReport;
        this.readReport = readReport;
        this.status = status;
        this.parts = parts;
    }
}
