/*
 * TaskSuspendLambda is one suspend function whose integer kind picks among unrelated bodies: flow
 * collection, transaction-guarded blocks, invalidation notices, DataStore migrations and updates,
 * draining an actor queue, constraint tracking, opening a thread from an intent, loading gateway
 * status, and searching phone contacts. The constructors fix kind, receiver, arg and limit, and
 * invoke casts those and its input to whatever the chosen kind expects. The class holds no mutable
 * state of its own. Kinds 12 and 13 change state owned by the actor and the constraint tracker.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.elrolio.contacts

import actor.MessageActor
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import androidx.datastore.core.AtomicInt
import app.elrolio.app.MainActivity
import callbacks.ControllerCallback
import io.flutter.plugin.common.MethodChannel
import collect.CollectTarget
import constraints.ConstraintController
import constraints.ConstraintListener
import androidx.room.TriggerBasedInvalidationTracker
import androidx.room.TransactionElement
import flows.ChannelFlowSource
import flows.FlowOperator
import app.gateway.outbox.GatewayMethodHandler
import app.gateway.outbox.GatewayStatusSnapshot
import app.gateway.outbox.StatusLoaderContinuation
import java.util.Objects
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import androidx.work.Logger
import messages.MessagesChannel
import storage.StorageSnapshot
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataMigrationInitializer
import androidx.datastore.core.InitializerApi
import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.Message
import androidx.datastore.core.Data
import app.elrolio.bridge.BridgeInvoker

/**
 * Suspend lambda shared by several tasks. Each [kind] selects the body that runs;
 * [receiver] and [arg] hold the values the body works on.
 */
class TaskSuspendLambda private constructor(
    val kind: Int,
    val receiver: Any?,
    val arg: Any?,
    val limit: Int,
) : suspend (Any?) -> Any? {

    /**
     * Leaves receiver null and limit 0, so it fits only kinds whose body reads arg and input
     * alone.
     */
    constructor(arg: Any?, kind: Int) : this(kind, null, arg, 0)

    /**
     * Sets limit to 0, which only the contacts branch reads.
     */
    constructor(receiver: Any?, arg: Any?, kind: Int) : this(kind, receiver, arg, 0)

    /**
     * Fixes kind 8, which calls block with the snapshot.
     */
    constructor(block: suspend (Any?) -> Any?, snapshot: StorageSnapshot) : this(8, block, snapshot, 0)

    /**
     * Fixes kind 10, which passes block the state's value as read when invoked, not when built.
     */
    constructor(block: suspend (Any?) -> Any?, state: Data<*>) : this(10, block, state, 0)

    /**
     * Any kind outside 0..15 runs the contacts search. This constructor uses 16 and carries the
     * row cap.
     */
    constructor(channel: MessagesChannel, query: String, limit: Int) : this(16, channel, query, limit)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(input: Any?): Any? = when (kind) {
        // Returns only after the receiver flow completes, with each value handed to a
        // CollectorLambda wrapping arg.
        0 -> {
            (this.receiver as Flow<Any?>).collect(CollectorLambda(0, arg as CollectTarget))
            Unit
        }
        1 -> {
            // The input scope must already carry a TransactionElement, so the block never runs
            // outside a transaction.
            if ((input as CoroutineScope).coroutineContext[TransactionElement.Key] == null) {
                throw IllegalStateException("Expected a TransactionElement in the CoroutineContext but none was found.")
            }
            (arg as suspend () -> Any?)()
        }
        2 -> {
            val onDone = arg as () -> Unit
            try {
                (this.receiver as TriggerBasedInvalidationTracker).notifyInvalidation()
            } finally {
                // onDone runs even when notifyInvalidation throws, and the exception still
                // propagates.
                onDone()
            }
            Unit
        }
        3 -> {
            (arg as ChannelFlowSource).collectTo(input as ProducerScope<Any?>)
            Unit
        }
        4 -> {
            (arg as FlowOperator).flow.collect(input as FlowCollector<Any?>)
            Unit
        }
        5 -> {
            (arg as FlowCollector<Any?>).emit(input)
            Unit
        }
        6 -> (this.receiver as suspend (Any?) -> Any?)(arg)
        // Reads the ref's element at call time, so later writes to the ref are seen.
        7 -> (this.receiver as suspend (Any?) -> Any?)((arg as Ref.ObjectRef<*>).element)
        8 -> (this.receiver as suspend (Any?) -> Any?)(arg as StorageSnapshot)
        9 -> {
            // The input acts as the initializer API the migrations run against.
            DataMigrationInitializer.runMigrations(arg as List<DataMigration<Any?>>, input as InitializerApi<Any?>)
            Unit
        }
        10 -> (this.receiver as suspend (Any?) -> Any?)((arg as Data<*>).value)
        11 -> {
            (arg as DataStoreImpl<Any?>).handleUpdate(input as Message.Update<Any?>)
            Unit
        }
        12 -> {
            // Drains queued messages while the pending counter stays above zero
            val actor = arg as MessageActor
            // Fails with IllegalStateException unless at least one message is counted as pending.
            // With remaining at 3, the loop receives and handles three messages and then exits
            // when the counter reaches 0.
            check((actor.remaining as AtomicInt).get() > 0)
            do {
                (actor.scope as CoroutineScope).coroutineContext.ensureActive()
                val consumer = actor.consumer as TaskSuspendLambda
                val queue = actor.queue as ReceiveChannel<Any?>
                // receive suspends until a message is queued.
                consumer(queue.receive())
            } while ((actor.remaining as AtomicInt).decrementAndGet() != 0)
            Unit
        }
        13 -> {
            val scope = input as ProducerScope<Any?>
            val controller = arg as ConstraintController
            val listener = ConstraintListener(controller, scope)
            val tracker = controller.tracker
            // Holding the lock keeps the add, the size check and the start of tracking atomic with
            // respect to other listeners.
            synchronized(tracker.lock) {
                if (tracker.listeners.add(listener)) {
                    // The first listener starts tracking from the current system state
                    if (tracker.listeners.size == 1) {
                        tracker.currentState = tracker.readSystemState()
                        Logger.get()
                        Objects.toString(tracker.currentState)
                        tracker.startTracking()
                    }
                    // Each newly added listener gets the current state at once, not only the
                    // first.
                    listener.onConstraintChanged(tracker.currentState)
                }
            }
            // Suspends until the producer closes, then runs the callback built from the controller
            // and this listener.
            scope.awaitClose(ControllerCallback(controller, 1, listener))
            Unit
        }
        14 -> {
            // Opens the thread described by the intent, or keeps the payload until the channel is ready
            val activity = this.receiver as MainActivity
            val intent = arg as Intent
            // The payload is built on the IO dispatcher. A null result leaves nothing to open.
            val result = withContext(Dispatchers.IO, BridgeInvoker(activity, intent, null, 4) as suspend CoroutineScope.() -> Any?) as Map<String, Any?>?
            if (result != null) {
                val channel = activity.messagesMethodChannel
                // The result goes to the channel only when Flutter can take it (channelReady) and
                // the channel exists; otherwise, or when no Dart handler answers, it is kept in
                // pendingOpenThread, which MainActivity delivers once Flutter is ready.
                if (activity.channelReady && channel != null) {
                    channel.invokeMethod("openThread", result, activity.keepUnheard(result))
                } else {
                    activity.pendingOpenThread = result
                }
            }
            Unit
        }
        15 -> {
            // The status is loaded on IO, and success is then reported with its map form.
            val snapshot = withContext(Dispatchers.IO, StatusLoaderContinuation(arg as GatewayMethodHandler, null, 1) as suspend CoroutineScope.() -> Any?) as GatewayStatusSnapshot
            (this.receiver as MethodChannel.Result).success(snapshot.toMap())
            Unit
        }
        else -> {
            val ctx = (this.receiver as MessagesChannel).context
            val rawQuery = arg as String
            // Without READ_CONTACTS the result is an empty list and no query runs.
            if (ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.READ_CONTACTS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                emptyList<Map<String, Any?>>()
            } else {
                // A whitespace-only query trims to empty and lists every number.
                val query = rawQuery.trim()
                val uri: Uri = if (query.isEmpty()) {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                } else {
                    // Encoding keeps spaces and slashes inside the single path segment the filter
                    // URI expects.
                    Uri.withAppendedPath(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                        Uri.encode(query),
                    )
                }
                // Column order matters: indices 0 to 4 below read id, name, number, type and
                // label.
                val projection = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                )
                // An empty query lists all numbers sorted by name; a filter query keeps the provider's order
                val sortOrder = if (query.isEmpty()) {
                    "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC"
                } else null

                val seen = HashSet<String>()
                val out = ArrayList<Map<String, Any?>>()
                // A null cursor skips the loop and yields an empty list.
                val cursor = ctx.contentResolver.query(uri, projection, null, null, sortOrder)
                cursor?.use { c ->
                    while (c.moveToNext() && out.size < limit) {
                        val number = c.getString(2)?.trim().orEmpty()
                        if (number.isEmpty()) continue
                        val contactId = c.getLong(0)
                        // Duplicates are judged on digits and '+' only. For contact 7, "+1 (555)
                        // 010-2000" and "+15550102000" both give the key "7:+15550102000", and
                        // only the first is kept. The number keeps its original formatting.
                        val normalized = number.filter { it.isDigit() || it == '+' }
                        if (!seen.add("$contactId:$normalized")) continue
                        val type = c.getInt(3)
                        // For a custom type the stored label in column 4 is used. Otherwise the
                        // platform's localized name for the type is used.
                        val label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            ctx.resources, type, c.getString(4)
                        )?.toString()
                        out.add(
                            mapOf(
                                "contactId" to c.getLong(0),
                                "name" to c.getString(1),
                                "number" to number,
                                "label" to label,
                            )
                        )
                    }
                }
                // Each row maps contactId, name, number and label.
                out
            }
        }
    }
}
