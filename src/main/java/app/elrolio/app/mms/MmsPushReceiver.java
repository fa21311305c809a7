package app.elrolio.app.mms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;

import app.elrolio.bridge2.BackgroundExecutor;
import app.elrolio.bridge2.MmsDownloadTask;

/**
 * The WAP push receiver of the default SMS app: an incoming M-Notification.ind starts the MMS
 * download (MmsDownloadTask kind 0) on the subscription it arrived on.
 */
public final class MmsPushReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"android.provider.Telephony.WAP_PUSH_DELIVER".equals(intent.getAction())) {
            return;
        }
        byte[] data = intent.getByteArrayExtra("data");
        if (data == null) {
            return;
        }
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                intent.getIntExtra("subscription", SubscriptionManager.getDefaultSmsSubscriptionId()));
        BackgroundExecutor.runAsync(this, "MmsPushReceiver", new MmsDownloadTask(context, data, subId, 0));
    }
}
