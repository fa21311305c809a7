package db;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.elrolio.app.mms.MmsResultReceiver;
import app.gateway.outbox.OutboxRef;

import sending.SmsSender;

/**
 * PendingIntents for the radio's results: SMS delivery reports and MMS download / send results.
 * Both are mutable because the system adds its extras by fill-in.
 */
public final class DbUtil {
    /**
     * One-shot broadcast to SendResultReceiver for the delivery report of one part. It must be
     * mutable: the radio adds the "pdu" and "format" extras that SendResultReceiver reads.
     */
    public static PendingIntent createDeliveryIntent(Context context, long messageId, int partIndex, OutboxRef ref) {
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getBroadcast(context, 0,
                SmsSender.createSendIntent(context, "app.elrolio.full.action.SMS_DELIVERED", messageId, partIndex, ref),
                PendingIntent.FLAG_ONE_SHOT | mutable);
    }

    /**
     * Broadcast to MmsResultReceiver for one pending MMS; the last path segment of the data is the
     * key the receiver reads back.
     */
    public static PendingIntent getBroadcastPendingIntent(Context context, String action, String key) {
        Intent intent = new Intent(action, Uri.parse("elrolio-mms://pending/" + key), context, MmsResultReceiver.class);
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | mutable);
    }
}
