/*
 * Handles MMS broadcast results keyed by the last path segment of the intent's data URI. A
 * download result starts an MmsDownloadTask in the background with the receiver's result code. A
 * notify-response-sent result deletes the stored notifyresp PDU file for that segment.
 */
package app.elrolio.app.mms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import mms.MmsFiles;

import app.elrolio.bridge2.BackgroundExecutor;
import app.elrolio.bridge2.MmsDownloadTask;

public final class MmsResultReceiver extends BroadcastReceiver {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Uri data;
        String lastPathSegment;
        // Without a data URI or a last path segment there is no id to act on, so the broadcast is
        // ignored.
        if ((data = intent.getData()) != null && (lastPathSegment = data.getLastPathSegment()) != null) {
            int resultCode = getResultCode();
            if ("app.elrolio.full.action.MMS_DOWNLOADED".equals(intent.getAction())) {
                BackgroundExecutor.runAsync(this, "MmsResultReceiver", new MmsDownloadTask(context, lastPathSegment, resultCode, 1));
            }
            if (!"app.elrolio.full.action.MMS_NOTIFY_RESP_SENT".equals(intent.getAction())) {
                return;
            }
            // the stored M-NotifyResp.ind PDU is no longer needed once the send attempt finished
            MmsFiles.fileFor(context, "notifyresp-" + lastPathSegment + ".pdu").delete();
        }
    }
}
