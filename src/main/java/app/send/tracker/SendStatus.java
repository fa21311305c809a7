package app.send.tracker;

/**
 * Codes match Telephony.Sms status values. DeliveredMarker relies on declaration order.
 */
public enum SendStatus {
    PENDING(32),
    COMPLETE(0),
    FAILED(64);

    public final int code;

    SendStatus(int code) {
        this.code = code;
    }
}
