/*
 * Handles the reply and mark-read actions from message notifications, each for the thread named by
 * the threadId extra. A reply reads the trimmed text from RemoteInput and the addresses list, then
 * runs ReplyTask in the background; mark-read runs MarkReadTask.
 */
package app.elrolio.app.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import kotlin.collections.EmptyList;

import java.util.List;

import notification.MarkReadTask;
import notification.ReplyTask;

import kotlin.text.StringsKt;

import app.elrolio.bridge2.BackgroundExecutor;

public final class NotificationActionReceiver extends BroadcastReceiver {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        CharSequence charSequence;
        // A missing threadId comes back as -1, so any negative id drops the broadcast.
        long threadId = intent.getLongExtra("threadId", -1);
        if (threadId < 0) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // The hash comparison picks a branch, and equals() then confirms the exact action, since
        // different strings can share a hash.
        int hashCode = action.hashCode();
        String replyText = null;
        if (hashCode != 1662096890) {
            if (hashCode == -1574087172 && action.equals("app.elrolio.full.action.NOTIFICATION_REPLY")) {
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                // With no RemoteInput results or no "reply_text", replyText stays null and
                // ReplyTask still runs, with null text.
                if (!(results == null || (charSequence = results.getCharSequence("reply_text")) == null)) {
                    // Surrounding whitespace is removed, e.g. "  ok " becomes "ok".
                    replyText = StringsKt.trim(charSequence.toString()).toString();
                }
                List addresses = intent.getStringArrayListExtra("addresses");
                if (addresses == null) {
                    // A missing addresses extra becomes an empty list, so ReplyTask never receives
                    // a null list.
                    addresses = EmptyList.INSTANCE;
                }
                BackgroundExecutor.runAsync(this, "NotificationAction", new ReplyTask(this, context, threadId, addresses, replyText));
            }
        } else if (action.equals("app.elrolio.full.action.NOTIFICATION_MARK_READ")) {
            BackgroundExecutor.runAsync(this, "NotificationAction", new MarkReadTask(context, threadId));
        }
    }
}
