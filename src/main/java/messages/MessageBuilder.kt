package messages

import android.content.Context
import android.provider.Telephony

/**
 * The message maps the Flutter side reads. SMS maps have the keys of MmsReader.getMessages (type
 * "sms", no parts), so a thread mixes both kinds.
 */
object MessageBuilder {

    /** A search hit: ids, type ("sms" or "mms"), address, body, date in ms and the contact name. */
    @JvmStatic
    fun build(context: Context, threadId: Long, id: Long, type: String, address: String?, body: String?, date: Long): Map<String, Any?> =
        mapOf(
            "id" to id,
            "threadId" to threadId,
            "type" to type,
            "address" to address,
            "name" to ContactNameCache.lookupContactName(context, address),
            "body" to body,
            "date" to date
        )

    /**
     * The newest limit SMS and MMS of the thread dated before beforeDate (ms), returned oldest
     * first.
     */
    @JvmStatic
    fun threadMessages(context: Context, threadId: Long, limit: Int, beforeDate: Long): List<Map<String, Any?>> {
        val messages = ArrayList<Map<String, Any?>>()
        val selectionArgs = arrayOf(threadId.toString(), beforeDate.toString())
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf("_id", "thread_id", "address", "body", "date", "date_sent", "type", "read", "status", "sub_id", "subject"),
            "thread_id = ? AND date < ?",
            selectionArgs,
            "date DESC LIMIT " + limit
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val address = cursor.getString(2)
                messages.add(mapOf(
                    "id" to cursor.getLong(0),
                    "threadId" to cursor.getLong(1),
                    "type" to "sms",
                    "box" to when (cursor.getInt(6)) {
                        Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT -> "sent"
                        Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT -> "draft"
                        Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED -> "outbox"
                        Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED -> "failed"
                        else -> "inbox"
                    },
                    "address" to address,
                    "addresses" to listOfNotNull(address),
                    "body" to cursor.getString(3),
                    "subject" to cursor.getString(10),
                    "date" to cursor.getLong(4),
                    "dateSent" to cursor.getLong(5),
                    "status" to when (cursor.getInt(8)) {
                        Telephony.TextBasedSmsColumns.STATUS_COMPLETE -> "complete"
                        Telephony.TextBasedSmsColumns.STATUS_PENDING -> "pending"
                        Telephony.TextBasedSmsColumns.STATUS_FAILED -> "failed"
                        else -> "none"
                    },
                    "read" to (cursor.getInt(7) == 1),
                    "subscriptionId" to cursor.getInt(9),
                    "downloaded" to true,
                    "parts" to emptyList<Any?>()
                ))
            }
        }
        // MMS dates are stored in seconds. The bound text is cast, since an expression compared
        // with text would always be smaller.
        @Suppress("UNCHECKED_CAST")
        messages.addAll(MmsReader.getMessages(context, "thread_id = ? AND date * 1000 < CAST(? AS INTEGER)", selectionArgs, limit)
                as List<Map<String, Any?>>)
        return messages.sortedByDescending { it["date"] as Long }.take(limit).reversed()
    }
}
