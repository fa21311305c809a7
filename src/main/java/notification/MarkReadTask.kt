package notification

import android.content.ContentValues
import android.content.Context
import android.provider.Telephony

import app.elrolio.messaging.MmsNotifications

/**
 * The notification's Mark-as-read action: marks the thread's SMS and MMS read and seen (as the
 * "markThreadRead" channel call does) and cancels the thread notification.
 */
class MarkReadTask(
    private val context: Context,
    private val threadId: Long
) : () -> Unit {

    override fun invoke() {
        val values = ContentValues()
        values.put("read", 1)
        values.put("seen", 1)
        val selectionArgs = arrayOf(threadId.toString())
        val resolver = context.contentResolver
        resolver.update(Telephony.Sms.CONTENT_URI, values, "thread_id = ? AND (read = 0 OR seen = 0)", selectionArgs)
        resolver.update(Telephony.Mms.CONTENT_URI, values, "thread_id = ? AND (read = 0 OR seen = 0)", selectionArgs)
        MmsNotifications.cancelThreadNotification(context, threadId)
    }
}
