/*
 * SMS delivery status with its Telephony status code; DeliveredMarker switches on the ordinals, so
 * keep this order.
 */
package app.send.tracker;

import android.provider.Telephony;

public enum SendStatus {
    PENDING(Telephony.Sms.STATUS_PENDING),
    COMPLETE(Telephony.Sms.STATUS_COMPLETE),
    FAILED(Telephony.Sms.STATUS_FAILED);

    public final int code;

    SendStatus(int code) {
        this.code = code;
    }
}
