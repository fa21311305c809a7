package mms

/**
 * A parsed M-Notification.ind (the WAP push "data"): where the MMS waits on the carrier's server,
 * and what the pending record keeps about it. [from] has any "/TYPE=..." suffix stripped.
 */
data class MmsMessage(
    @JvmField val location: String,
    @JvmField val transactionId: String?,
    @JvmField val from: String?,
    @JvmField val subject: String?,
    @JvmField val size: Long,
    @JvmField val expiry: Long
)
