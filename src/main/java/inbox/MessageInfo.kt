package inbox

/** One unread message line of a thread notification: date in ms, the sender and its contact name. */
data class MessageInfo(
    val date: Long,
    val address: String,
    val name: String?,
    val body: String
)
