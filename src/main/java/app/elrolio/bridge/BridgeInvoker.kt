/*
 * Runs one of six synchronous bodies inside a suspend-lambda object: clearing DataStore
 * preferences, launching a suspend block and blocking for its result, handing a Room raw
 * connection to a callback, comparing DataStore state versions, turning a launch Intent into a
 * map, and answering message-channel calls against the Telephony providers. The constructors fix
 * kind, captured and sometimes input. create copies the object for a new receiver value, and
 * invoke runs the copy once. invokeSuspend casts input and captured according to kind, so a kind
 * paired with the wrong argument types throws ClassCastException. invokeSuspend is not a suspend
 * function, so no body suspends and each returns its value directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST", "DEPRECATION")

package app.elrolio.bridge

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.room.coroutines.RawConnectionAccessor
import app.gateway.outbox.GatewayTriggers
import mms.MmsCharsets
import sending.SmsSender
import app.elrolio.app.MainActivity
import app.elrolio.bridge2.GatewayHelper
import app.elrolio.bridge2.SmsUtils
import io.flutter.plugin.common.MethodCall
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import messages.ContactNameCache
import messages.MessagingUtils
import messages.MessageBuilder
import messages.MessagesChannel
import messages.MmsReader
import messages.ThreadRow
import app.elrolio.messaging.MmsNotifications
import androidx.datastore.core.Data

/**
 * Coroutine body shared by several call sites; [kind] selects which one runs.
 */
@OptIn(ExperimentalCoroutinesApi::class, DelicateCoroutinesApi::class)
internal class BridgeInvoker : SuspendLambda, Function2<Any?, Continuation<Any?>, Any?> {
    /**
     * Body selector: 0 clears preferences, 1 blocks on a launched block, 2 passes a raw
     * connection, 3 compares state versions, 4 reads an Intent, and any other value serves a
     * MethodCall.
     */
    private val kind: Int
    /**
     * Value fixed at construction and cast in invokeSuspend: key names, a suspend block, a
     * connection callback, a State, an Intent or a MethodCall, depending on kind.
     */
    private val captured: Any?
    private var input: Any? = null

    /**
     * Always builds a kind 2 body. The arity 2 passed to SuspendLambda matches the
     * receiver-plus-continuation shape of invoke.
     */
    constructor(completion: Continuation<Any?>?, block: Function1<Any?, Any?>) : super(2, completion) {
        kind = 2
        captured = block
    }

    /**
     * Used by create for kinds 0 and 3. input stays null here and is assigned afterwards from the
     * value create receives.
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.captured = captured
    }

    /**
     * Used for kinds 4 and 5, where input (the activity or channel) is fixed when the object is
     * built rather than supplied through create.
     */
    constructor(input: Any?, captured: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.input = input
        this.captured = captured
    }

    /**
     * Always builds a kind 1 body around a suspend block.
     */
    constructor(block: Function2<Any?, Continuation<Any?>, Any?>, completion: Continuation<Any?>?) : super(2, completion) {
        kind = 1
        captured = block
    }

    /**
     * Builds a fresh copy bound to p1 and runs it at once with a successful Unit result. For kind
     * 0 the body's value is discarded and Unit returned. Every other kind returns whatever its
     * body produced.
     */
    override fun invoke(p1: Any?, p2: Continuation<Any?>): Any? {
        val continuation = create(p1, p2) as BridgeInvoker
        if (kind == 0) {
            continuation.invokeSuspend(Result.success(Unit))
            return Unit
        }
        return continuation.invokeSuspend(Result.success(Unit))
    }

    /**
     * For kinds 0 to 3 the new value becomes the copy's input. For kinds 4 and 5 the value is
     * ignored and this object's own input is carried over. A kind outside 0..4 becomes 5 in the
     * copy.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val created = when (kind) {
            0 -> BridgeInvoker(captured, continuation, 0).also { it.input = value }
            1 -> BridgeInvoker(captured as Function2<Any?, Continuation<Any?>, Any?>, continuation)
                    .also { it.input = value }
            2 -> BridgeInvoker(continuation, captured as Function1<Any?, Any?>).also { it.input = value }
            3 -> BridgeInvoker(captured, continuation, 3).also { it.input = value }
            4 -> BridgeInvoker(input, captured, continuation, 4)
            else -> BridgeInvoker(input, captured, continuation, 5)
        }
        return created as Continuation<Unit>
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows a failed resumption before any body runs. invoke always passes success, so this
        // only matters for other resumers.
        result.getOrThrow()
        return when (kind) {
            0 -> {
                val preferences = input as MutablePreferences
                // A null list means every entry is removed. A non-null list, even an empty one,
                // removes only the named keys.
                val names = captured as List<String>?
                if (names != null) {
                    for (name in names) {
                        // Each name is wrapped in a key so the entry stored under that name is
                        // removed.
                        preferences.remove(Preferences.Key<Any>(name))
                    }
                } else {
                    preferences.clear()
                }
                Unit
            }
            1 -> {
                val scope = input as CoroutineScope
                // The scope must carry a ContinuationInterceptor; `!!` throws NullPointerException
                // when it has none.
                val interceptor = scope.coroutineContext[ContinuationInterceptor]!!
                val deferred = CompletableDeferred<Any?>()
                val block = captured as suspend CoroutineScope.() -> Any?
                GlobalScope.launch(interceptor, CoroutineStart.UNDISPATCHED) {
                    try {
                        // Any Throwable from the block, cancellation included, is stored in the
                        // deferred, so the waiting side rethrows it rather than hanging.
                        deferred.complete(block())
                    } catch (e: Throwable) {
                        deferred.completeExceptionally(e)
                    }
                }
                // Keep waiting if the blocking wait gets interrupted before the result is ready
                while (!deferred.isCompleted) {
                    try {
                        // Blocks the current thread until the deferred completes. The block's
                        // value, or its exception from await, becomes the result of invokeSuspend.
                        return runBlocking(interceptor) { deferred.await() }
                    } catch (e: InterruptedException) {
                        continue
                    }
                }
                // Reached when the deferred finished before the loop started. getCompleted then
                // returns the value or rethrows the stored exception.
                deferred.getCompleted()
            }
            2 -> {
                val connection = input as RawConnectionAccessor
                (captured as Function1<Any?, Any?>).invoke(connection.rawConnection)
            }
            // Worked case: a Data input at version 3 against a captured state at version 5 gives
            // true, and at version 6 gives false.
            3 -> {
                val state = input as androidx.datastore.core.State<*>
                // False for any input that is not a Data. Otherwise it compares the versions of the
                // input and the captured state.
                state is Data<*> && state.version <= (captured as androidx.datastore.core.State<*>).version
            }
            4 -> {
                // Turns the activity's launch Intent into a map describing which thread to open,
                // or null when the Intent carries nothing usable.
                val activity = input as MainActivity
                val intent = captured as Intent
                when (intent.action) {
                    Intent.ACTION_SEND,
                    Intent.ACTION_VIEW, Intent.ACTION_SENDTO -> {
                        // Recipients come only from the Intent's data URI. An Intent without
                        // recipients there yields null below.
                        val numbers = SmsUtils.parseRecipients(intent.data)
                        if (numbers.isEmpty()) {
                            null
                        } else {
                            // Stays -1 when SMS permissions are missing or the provider lookup
                            // throws, so callers receive threadId -1 in those cases.
                            var defaultAppThreadId = -1L
                            if (GatewayHelper.hasSmsPermissions(activity)) {
                                try {
                                    // The numbers are passed as a set, so repeated numbers
                                    // collapse to one recipient for the thread lookup.
                                    defaultAppThreadId =
                                            Telephony.Threads.getOrCreateThreadId(activity, numbers.toSet())
                                } catch (e: Exception) {
                                }
                            }
                            // The first parsed number is reported as the sender. The full list and
                            // any body text extracted from the Intent go alongside it.
                            mapOf(
                                    "threadId" to defaultAppThreadId,
                                    "sender" to numbers.first(),
                                    "recipients" to numbers,
                                    "body" to SmsUtils.extractSmsBody(intent)
                            )
                        }
                    }
                    "OPEN_THREAD" -> {
                        // A missing threadId extra reads as -1 and produces null, so "OPEN_THREAD"
                        // without an id is treated like an unknown action.
                        val threadId = intent.getLongExtra("threadId", -1L)
                        if (threadId == -1L) {
                            null
                        } else {
                            // sender is whatever string extra is present and may be null.
                            mapOf(
                                    "threadId" to threadId,
                                    "sender" to intent.getStringExtra("sender")
                            )
                        }
                    }
                    else -> null
                }
            }
            else -> {
                // Serves one call per run, chosen by call.method. Each branch returns its reply
                // value, and an unknown method throws IllegalArgumentException.
                val channel = input as MessagesChannel
                val call = captured as MethodCall
                val context = channel.context
                when (call.method) {
                    "search" -> {
                        // A missing query becomes an empty string, which the blank check below
                        // turns into an empty result.
                        val query = call.argument<String>("query") ?: ""
                        // Defaults to 50 and is clamped to 1..500, so 0 becomes 1 and 900 becomes
                        // 500.
                        val limit = MessagesChannel.optInt(call, "limit", 50).coerceIn(1, 500)
                        val trimmed = query.trim()
                        if (trimmed.length == 0) {
                            return emptyList<Any?>()
                        }
                        // Backslashes are escaped first so the escapes added for % and _ are not
                        // doubled. For example, "50%_a" becomes "%50\%\_a%", which matches the
                        // literal text anywhere in a value.
                        val pattern = "%" +
                                trimmed.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") +
                                "%"
                        val results = ArrayList<Map<String, Any?>>()
                        // Matches the pattern against SMS body or address. Ordering and LIMIT are
                        // given in the sort string, so at most limit SMS rows come back, newest
                        // first.
                        context.contentResolver.query(
                                Telephony.Sms.CONTENT_URI,
                                arrayOf("_id", "thread_id", "address", "body", "date"),
                                "body LIKE ? ESCAPE '\\' OR address LIKE ? ESCAPE '\\'",
                                arrayOf(pattern, pattern),
                                "date DESC LIMIT " + limit
                        )?.use { cursor ->
                            while (cursor.moveToNext()) {
                                // Column indexes follow the projection: 0 _id, 1 thread_id, 2
                                // address, 3 body, 4 date.
                                results.add(MessageBuilder.build(context, cursor.getLong(1), cursor.getLong(0),
                                        "sms", cursor.getString(2), cursor.getString(3), cursor.getLong(4)))
                            }
                        }
                        // A set keeps each MMS id once even when several of its text parts match,
                        // and insertion order is preserved.
                        val messageIds = LinkedHashSet<Long>()
                        context.contentResolver.query(
                                MmsReader.PART_URI,
                                arrayOf("mid"),
                                "ct = 'text/plain' AND text LIKE ? ESCAPE '\\'",
                                arrayOf(pattern),
                                null
                        )?.use { cursor ->
                            while (cursor.moveToNext() && messageIds.size < limit) {
                                // Reading stops once limit distinct ids are collected, because the
                                // size check follows each successful move.
                                messageIds.add(cursor.getLong(0))
                            }
                        }
                        val mmsMessages: List<Map<String, Any?>> =
                                if (messageIds.isEmpty()) {
                                    emptyList()
                                } else {
                                    // Loads only the matched MMS messages by id, capped at the
                                    // number of ids found.
                                    MmsReader.getMessages(context, "_id IN (" + messageIds.joinToString(",") + ")",
                                            null, messageIds.size) as List<Map<String, Any?>>
                                }
                        for (message in mmsMessages) {
                            // Each MMS map must hold non-null threadId, id and date values; a
                            // missing one fails the cast.
                            val threadId = message["threadId"] as Long
                            val id = message["id"] as Long
                            val address = message["address"] as String?
                            val body = message["body"] as String?
                            val date = message["date"] as Long
                            results.add(MessageBuilder.build(context, threadId, id, "mms", address, body, date))
                        }
                        // SMS and MMS hits are merged, sorted newest first and cut to limit. For
                        // example, with limit 50, 50 SMS and 50 MMS hits reduce to the 50 newest
                        // overall.
                        results.sortedWith(compareByDescending<Map<String, Any?>> { it["date"] as Long })
                                .take(limit)
                    }
                    "readPart" -> {
                        // A missing uri argument throws before any provider access.
                        val uriString = call.argument<String>("uri")
                                ?: throw IllegalArgumentException("uri required")
                        val uri = Uri.parse(uriString)
                        // Only content URIs whose authority is mms and whose first path segment is
                        // part get through. Every other URI reaches the throw below.
                        if (uri.scheme == "content" && uri.authority == "mms" &&
                                uri.pathSegments.firstOrNull() == "part") {
                            val stream = context.contentResolver.openInputStream(uri)
                                    ?: throw IllegalArgumentException("Part not found")
                            // use closes the stream both on return and when the size check throws.
                            return stream.use { partStream ->
                                val bytes = partStream.readBytes()
                                // Parts over 20 MiB (20 × 1024 × 1024 bytes) are rejected; smaller
                                // parts are returned as raw bytes.
                                if (bytes.size > 20 * 1024 * 1024) {
                                    throw IllegalArgumentException("Part too large")
                                }
                                bytes
                            }
                        }
                        throw IllegalArgumentException("Only content://mms/part/ URIs can be read")
                    }
                    "deleteThread" -> {
                        // requireLong supplies the thread id. The deleted row count is returned,
                        // and the thread's notification is cancelled even when nothing was
                        // deleted.
                        val threadId = MessagesChannel.requireLong(call, "threadId")
                        val deleted = context.contentResolver.delete(
                                ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId), null, null)
                        MmsNotifications.cancelThreadNotification(context, threadId)
                        deleted
                    }
                    "getConversations" -> {
                        // limit defaults to 50 and is clamped to 1..500. A negative offset is
                        // raised to 0.
                        val limit = MessagesChannel.optInt(call, "limit", 50).coerceIn(1, 500)
                        var offset = MessagesChannel.optInt(call, "offset", 0)
                        if (offset < 0) {
                            offset = 0
                        }
                        val threads = ArrayList<ThreadRow>()
                        // Only threads with messages are read, newest first. Paging uses cursor
                        // positioning rather than SQL OFFSET.
                        context.contentResolver.query(
                                MessagingUtils.THREADS_URI,
                                arrayOf("_id", "date", "message_count", "recipient_ids", "snippet", "snippet_cs"),
                                "message_count > 0",
                                null,
                                "date DESC"
                        )?.use { cursor ->
                            if (!cursor.moveToPosition(offset)) {
                                // An offset past the last row returns an empty list immediately.
                                return emptyList<Any?>()
                            }
                            // do-while keeps the row already positioned at offset, then reads on
                            // until limit rows. For example, offset 10 with limit 50 takes rows 10
                            // through 59.
                            do {
                                val id = cursor.getLong(0)
                                val date = cursor.getLong(1)
                                val messageCount = cursor.getInt(2)
                                val recipientIds = ArrayList<Long>()
                                // recipient_ids is space-separated. Null, empty and non-numeric
                                // pieces are skipped, so "3 7" gives [3, 7].
                                for (part in (cursor.getString(3) ?: "").split(' ')) {
                                    val recipientId = part.toLongOrNull()
                                    if (recipientId != null) {
                                        recipientIds.add(recipientId)
                                    }
                                }
                                // ThreadRow gets id, date, message count, recipient ids, the raw
                                // snippet and its charset column.
                                threads.add(ThreadRow(id, date, messageCount, recipientIds,
                                        cursor.getString(4), cursor.getInt(5)))
                            } while (threads.size < limit && cursor.moveToNext())
                        }
                        // Also reached when the provider returned no cursor at all.
                        if (threads.isEmpty()) {
                            return emptyList<Any?>()
                        }
                        val threadIds = ArrayList<Long>(threads.size)
                        for (thread in threads) {
                            threadIds.add(thread.threadId)
                        }
                        val allRecipientIds = ArrayList<Long>()
                        for (thread in threads) {
                            allRecipientIds.addAll(thread.recipientIds)
                        }
                        // Recipients shared by several threads are resolved only once.
                        val recipientIdSet = allRecipientIds.toSet()
                        val addresses: Map<Long, String?> =
                                if (recipientIdSet.isEmpty()) {
                                    emptyMap()
                                } else {
                                    val resolved = LinkedHashMap<Long, String?>()
                                    try {
                                        // Resolves all recipient ids in one query. A null address
                                        // is stored as an empty string.
                                        context.contentResolver.query(
                                                MessagingUtils.CANONICAL_ADDRESSES_URI,
                                                arrayOf("_id", "address"),
                                                "_id IN (" + recipientIdSet.joinToString(",") + ")",
                                                null,
                                                null
                                        )?.use { cursor ->
                                            while (cursor.moveToNext()) {
                                                resolved[cursor.getLong(0)] = cursor.getString(1) ?: ""
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Fall back to resolving each recipient on its own
                                        for (recipientId in recipientIdSet) {
                                            // Ids without a row stay absent from the map. Entries
                                            // the bulk query stored before it threw are kept.
                                            context.contentResolver.query(
                                                    Uri.parse("content://mms-sms/canonical-address/" + recipientId),
                                                    null, null, null, null
                                            )?.use { cursor ->
                                                if (cursor.moveToFirst()) {
                                                    resolved[recipientId] =
                                                            cursor.getString(cursor.getColumnIndexOrThrow("address"))
                                                }
                                            }
                                        }
                                    }
                                    resolved
                                }
                        // The filter is built from numeric thread ids only, and it is reused by
                        // both unread counts below.
                        val threadFilter = "thread_id IN (" + threadIds.joinToString(",") + ")"
                        val unreadCounts = LinkedHashMap<Long, Int>()
                        // Unread SMS and unread MMS counts are both written into the same map,
                        // keyed by thread id.
                        MessagingUtils.countMessagesByThread(context, unreadCounts, Telephony.Sms.CONTENT_URI,
                                threadFilter + " AND read = 0 AND type = 1")
                        MessagingUtils.countMessagesByThread(context, unreadCounts, Telephony.Mms.CONTENT_URI,
                                threadFilter + " AND read = 0 AND msg_box = 1 AND m_type IN (128, 130, 132)")
                        // Collects threads holding at least one MMS of the listed m_type values;
                        // these feed the hasMms flag.
                        val mmsThreads = LinkedHashSet<Long>()
                        context.contentResolver.query(
                                Telephony.Mms.CONTENT_URI,
                                arrayOf("thread_id"),
                                "thread_id IN (" + threadIds.joinToString(",") + ") AND m_type IN (128, 130, 132)",
                                null,
                                null
                        )?.use { cursor ->
                            while (cursor.moveToNext()) {
                                mmsThreads.add(cursor.getLong(0))
                            }
                        }
                        // Sorts newest first again; sortedWith is stable, so threads with equal
                        // dates keep their cursor order.
                        val sorted = threads.sortedWith(compareByDescending<ThreadRow> { it.date })
                        val conversations = ArrayList<Map<String, Any?>>(sorted.size)
                        for (thread in sorted) {
                            val threadAddresses = ArrayList<String>()
                            // Recipients whose address did not resolve are dropped, so a thread
                            // can list fewer addresses than recipient ids.
                            for (recipientId in thread.recipientIds) {
                                val address = addresses[recipientId]
                                if (address != null) {
                                    threadAddresses.add(address)
                                }
                            }
                            val names = ArrayList<String?>(threadAddresses.size)
                            for (address in threadAddresses) {
                                // names runs parallel to threadAddresses, and an entry is null
                                // when no contact name is found.
                                names.add(ContactNameCache.lookupContactName(context, address))
                            }
                            // The stored snippet is decoded with its charset value. When the
                            // result is null or blank, one message from the thread is fetched and
                            // its snippet is used instead.
                            var snippet = MmsCharsets.decode(thread.snippetCharset, thread.snippet)
                            if (snippet == null || snippet.isBlank()) {
                                val latest = MessageBuilder.threadMessages(context, thread.threadId, 1, Long.MAX_VALUE)
                                        .lastOrNull()
                                snippet = if (latest != null) MessagingUtils.getSnippet(latest) else null
                            }
                            // With zero or one address the name is that contact's name or null.
                            // With several, each contact name falls back to its address, so names
                            // [A, null] with addresses [x, y] give "A, y".
                            val name =
                                    if (threadAddresses.size <= 1) {
                                        names.firstOrNull()
                                    } else {
                                        threadAddresses.indices.joinToString(", ") { i ->
                                            names[i] ?: threadAddresses[i]
                                        }
                                    }
                            // unreadCount defaults to 0 for threads with no unread rows.
                            conversations.add(mapOf(
                                    "threadId" to thread.threadId,
                                    "address" to threadAddresses.firstOrNull(),
                                    "addresses" to threadAddresses,
                                    "name" to name,
                                    "snippet" to (snippet ?: ""),
                                    "date" to thread.date,
                                    "messageCount" to thread.count,
                                    "unreadCount" to (unreadCounts[thread.threadId] ?: 0),
                                    "hasMms" to mmsThreads.contains(thread.threadId)
                            ))
                        }
                        conversations
                    }
                    "deleteMessage" -> {
                        // type defaults to "sms", and any value other than sms or mms throws
                        // before anything is deleted.
                        val id = MessagesChannel.requireLong(call, "id")
                        val type = call.argument<String>("type") ?: "sms"
                        val uri = when (type) {
                            "sms" -> Telephony.Sms.CONTENT_URI
                            "mms" -> Telephony.Mms.CONTENT_URI
                            else -> throw IllegalArgumentException("type must be sms or mms")
                        }
                        // Returns the number of rows the provider deleted.
                        context.contentResolver.delete(ContentUris.withAppendedId(uri, id), null, null)
                    }
                    "getThread" -> {
                        // threadId is required. limit defaults to 100 and is clamped to 1..1000. A
                        // missing beforeDate becomes Long.MAX_VALUE, which sets no upper date
                        // bound.
                        val threadId = MessagesChannel.optLong(call, "threadId")
                                ?: throw IllegalArgumentException("threadId required")
                        val limit = MessagesChannel.optInt(call, "limit", 100).coerceIn(1, 1000)
                        val beforeDate = MessagesChannel.optLong(call, "beforeDate")
                        MessageBuilder.threadMessages(context, threadId, limit, beforeDate ?: Long.MAX_VALUE)
                    }
                    "getSubscriptions" -> {
                        // Without READ_PHONE_STATE or the service, a single entry for the default SMS
                        // subscription is returned, with slot -1 and limited set to true.
                        val defaultSmsSubscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId()
                        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
                        if (subscriptionManager != null &&
                                ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                            // Without READ_PHONE_NUMBERS every number is reported as null.
                            val canReadNumbers = ContextCompat.checkSelfPermission(context,
                                    "android.permission.READ_PHONE_NUMBERS") == PackageManager.PERMISSION_GRANTED
                            val subscriptions = subscriptionManager.activeSubscriptionInfoList ?: emptyList()
                            val result = ArrayList<Map<String, Any?>>(subscriptions.size)
                            for (info in subscriptions) {
                                var number: String? =
                                        if (!canReadNumbers) {
                                            null
                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            subscriptionManager.getPhoneNumber(info.subscriptionId)
                                        } else {
                                            info.number
                                        }
                                // Blank numbers are normalised to null, so callers see only null
                                // or a real value.
                                if (number == null || number.isBlank()) {
                                    number = null
                                }
                                result.add(mapOf(
                                        "subscriptionId" to info.subscriptionId,
                                        "slot" to info.simSlotIndex,
                                        "displayName" to info.displayName?.toString(),
                                        "carrier" to info.carrierName?.toString(),
                                        "number" to number,
                                        "isDefault" to (info.subscriptionId == defaultSmsSubscriptionId),
                                        "limited" to false
                                ))
                            }
                            // Returned even when empty, so no active subscriptions yields an empty
                            // list rather than the limited fallback entry.
                            return result
                        }
                        listOf(mapOf(
                                "subscriptionId" to defaultSmsSubscriptionId,
                                "slot" to -1,
                                "displayName" to null,
                                "carrier" to null,
                                "number" to null,
                                "isDefault" to true,
                                "limited" to true
                        ))
                    }
                    "markThreadRead" -> {
                        // Sets read and seen on every SMS and MMS row in the thread that is unread
                        // or unseen. The reply is the sum of both update counts, and the thread
                        // notification is cancelled either way.
                        val threadId = MessagesChannel.requireLong(call, "threadId")
                        val values = ContentValues()
                        values.put("read", 1)
                        values.put("seen", 1)
                        val selectionArgs = arrayOf(threadId.toString())
                        val resolver = context.contentResolver
                        val updated = resolver.update(Telephony.Sms.CONTENT_URI, values,
                                "thread_id = ? AND (read = 0 OR seen = 0)", selectionArgs) +
                                resolver.update(Telephony.Mms.CONTENT_URI, values,
                                        "thread_id = ? AND (read = 0 OR seen = 0)", selectionArgs)
                        MmsNotifications.cancelThreadNotification(context, threadId)
                        updated
                    }
                    "sendSms" -> {
                        // Addresses are trimmed, empties dropped and duplicates removed while
                        // keeping first order, so [" 123", "123", ""] becomes ["123"].
                        val rawAddresses = call.argument<List<String>>("addresses")
                        val addresses: List<String>? =
                                if (rawAddresses != null) {
                                    val trimmedAddresses = ArrayList<String>(rawAddresses.size)
                                    for (address in rawAddresses) {
                                        trimmedAddresses.add(address.trim())
                                    }
                                    val nonEmpty = ArrayList<String>()
                                    for (address in trimmedAddresses) {
                                        if (address.length > 0) {
                                            nonEmpty.add(address)
                                        }
                                    }
                                    nonEmpty.distinct()
                                } else {
                                    null
                                }
                        val body = call.argument<String>("body")
                        // Validation runs after normalisation, so a list of only blank addresses
                        // throws "addresses required".
                        if (addresses == null || addresses.isEmpty()) {
                            throw IllegalArgumentException("addresses required")
                        }
                        if (body == null || body.isBlank()) {
                            throw IllegalArgumentException("body required")
                        }
                        // The optional subscription id is read as a Long and narrowed to Int. When
                        // it is absent, null is passed to the sender.
                        val subscriptionId = MessagesChannel.optLong(call, "subscriptionId")?.toInt()
                        val sent = ArrayList<Map<String, Any?>>(addresses.size)
                        // Sends one message per address in order. If a send throws, the remaining
                        // addresses are not sent and no sync is requested.
                        for (address in addresses) {
                            val message = SmsSender.sendSms(context, address, body, subscriptionId, null)
                            sent.add(mapOf(
                                    "id" to message.id,
                                    "threadId" to message.threadId,
                                    "address" to message.address,
                                    "parts" to message.parts
                            ))
                        }
                        // Requests one gateway sync with reason "user_sent" after all sends
                        // succeed, then returns one map per sent message.
                        GatewayTriggers.requestSync(context, "user_sent")
                        sent
                    }
                    else -> throw IllegalArgumentException("Unknown method")
                }
            }
        }
    }
}
