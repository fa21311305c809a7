package notification

import android.content.Context

import app.elrolio.app.notify.NotificationActionReceiver
import app.elrolio.messaging.MmsNotifications

import sending.SmsSender

/**
 * The notification's Reply action: sends the typed text to every address of the thread, then
 * shows the thread notification again with the reply as its last line (without a new alert), or
 * cancels it when nothing unread is left. Without text it only refreshes the notification, which
 * ends the reply spinner.
 */
class ReplyTask(
    receiver: NotificationActionReceiver,
    private val context: Context,
    private val threadId: Long,
    private val addresses: List<String>,
    private val text: String?
) : () -> Unit {

    override fun invoke() {
        if (text == null || text.isBlank()) {
            MmsNotifications.refreshThreadNotification(context, threadId)
            return
        }
        for (address in addresses) {
            SmsSender.sendSms(context, address, text, null, null)
        }
        val unread = MmsNotifications.loadUnreadMessages(context, threadId)
        if (unread.isNotEmpty()) {
            MmsNotifications.showMessageNotification(context, threadId, unread, text)
        } else {
            MmsNotifications.cancelThreadNotification(context, threadId)
        }
    }
}
