package mms

/**
 * A download that was requested but not yet stored, as kept in the "mms_pending" preferences under
 * [key] (the key also names the download and notify-response files).
 */
data class PendingMms(
    @JvmField val key: String,
    @JvmField val location: String,
    @JvmField val transactionId: String?,
    @JvmField val from: String?,
    @JvmField val subId: Int,
    @JvmField val attempts: Int,
    @JvmField val receivedAt: Long
)
