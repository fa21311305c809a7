/*
 * Posts and maintains conversation notifications and retries pending MMS downloads. It also holds
 * standalone helpers for Room migrations, text layout, tooltips, action-mode callbacks and
 * parent-activity navigation. Buffered MMS notification files go through processPendingMms into
 * the pending store, and downloadMms then requests each download, counting attempts in the
 * "mms_pending" preferences and falling back to showMmsNotDownloaded when the request is rejected.
 * refreshThreadNotification either posts through showMessageNotification or cancels through
 * cancelThreadNotification, and both then call updateMessagesGroup so the summary matches the live
 * per-thread notifications. Notification ids are kept in separate ranges: 1999 for the summary,
 * 100000 to 599999 for threads, from 600000 for unsent messages and 700000 to 765535 for failed
 * MMS downloads.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.elrolio.messaging

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.icu.text.DecimalFormatSymbols
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.Telephony
import android.telephony.SubscriptionManager
import android.text.InputType
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.text.PrecomputedTextCompat
import androidx.core.widget.TextViewCompat
import androidx.room.DatabaseConfiguration
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteStatement
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.AbstractFuture

import app.send.tracker.MessageRow
import app.elrolio.app.notify.NotificationActionReceiver
import app.elrolio.bridge2.GatewayHelper
import app.elrolio.bridge2.SmsUtils
import app.elrolio.full.R

import inbox.MessageInfo
import media.ImageSize
import messages.ContactNameCache
import messages.MessageBuilder
import messages.MessagingUtils
import mms.MmsFiles
import mms.PendingMms
import pdu.ConnectionUtil
import cursor.CursorUtil
import db.DbUtil
import store.ErrorEvent
import util.FileSource

import org.json.JSONObject

import java.io.File
import java.util.Collections
import java.util.TreeMap

import kotlin.math.abs
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

/**
 * Abstract base that leaves future compare-and-set, waiter linking and error handling to
 * subclasses; its own concrete code is the WorkManager enqueue helper and the static helpers in
 * the companion.
 */
abstract class MmsNotifications : g0.a1_2, l0.j {

    abstract fun compareAndSetSlot(future: AbstractFuture<*>, expect: AbstractFuture.Listener, update: AbstractFuture.Listener): Boolean

    abstract fun compareAndSetValue(future: AbstractFuture<*>, expect: Any?, update: Any?): Boolean

    abstract fun compareAndSetElement(future: AbstractFuture<*>, expect: AbstractFuture.Waiter, update: AbstractFuture.Waiter): Boolean

    /**
     * The inherited b and c are overridden with empty bodies, so calling them on this class has no
     * effect.
     */
    override fun b() {}

    override fun c() {}

    abstract fun setNext(current: AbstractFuture.Waiter, next: AbstractFuture.Waiter)

    abstract fun setThread(current: AbstractFuture.Waiter, thread: Thread)

    abstract fun onThrowable(throwable: Throwable)

    /**
     * Only works when the concrete instance is a WorkManagerImpl; otherwise the cast throws
     * ClassCastException. The single request is wrapped in a one-element list and enqueued as
     * unique work under name, and policy decides what happens when work of that name already
     * exists.
     */
    fun enqueueUnique(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        val requests = Collections.singletonList(request)
        WorkContinuationImpl(this as WorkManagerImpl, name, policy, requests).enqueue()
    }

    abstract fun onErrorEvent(errorEvent: ErrorEvent)

    companion object {
        // Reads the presence flag that precedes the object. A nonzero int means the creator parses
        // the data that follows, while zero yields null and consumes nothing more, so reads must
        // follow the writer's order.
        inline fun <reified T> readNullableParcelable(parcel: Parcel, creator: Parcelable.Creator<T>): T? {
            return if (parcel.readInt() != 0) creator.createFromParcel(parcel) else null
        }

        // Goes through TimeUnit.convert, which truncates toward zero and clamps overflow to
        // Long.MIN_VALUE or Long.MAX_VALUE; for example, 1500 milliseconds converted to seconds
        // gives 1.
        fun convertDuration(duration: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
            return targetUnit.toTimeUnit().convert(duration, sourceUnit.toTimeUnit())
        }

        // The lazy does no locking, so concurrent first reads may run initializer more than once;
        // it suits values read from a single thread.
        fun unsafeLazy(initializer: Function0<Any?>): Lazy<Any?> {
            return kotlin.UnsafeLazyImpl(initializer)
        }

        // Follows the stored steps from v1 towards v2, taking the farthest step each time.
        fun findMigrationPath(container: RoomDatabase.MigrationContainer, v1: Int, v2: Int): List<Any?>? {
            // The container maps each start version to a TreeMap from end version to migration, so
            // end versions come back sorted.
            val migrations = container.getMigrations() as Map<Int, TreeMap<Int, Any?>?>

            // Equal versions yield an empty list, which callers can tell apart from null, the
            // result when no path exists.
            if (v1 == v2) {
                return emptyList()
            }

            val result = ArrayList<Any?>()
            val ascending = v2 > v1

            var prevInt = v1

            // Each pass moves prevInt strictly toward v2 and never past it, so the loop ends
            // either at v2 or by returning null.
            while (if (ascending) prevInt < v2 else prevInt > v2) {

                // Upward walks scan end versions from highest down and downward walks scan them
                // from lowest up, so the first in-range key is always the largest jump that does
                // not overshoot v2. Example: v1=1, v2=4, start 1 has ends {2, 3, 5} and start 3
                // has {4}. From 1 the order is 5, 3, 2, so 5 is skipped and 3 is taken; from 3 the
                // 4 is taken, giving [1→3, 3→4].
                val v: Pair<Any?, Any?>? = if (ascending) {
                    migrations[prevInt]?.let { Pair(it, it.descendingKeySet()) }
                } else {
                    migrations[prevInt]?.let { Pair(it, it.keys) }
                }

                // No migration starts at the current version, so there is no path.
                if (v == null) return null

                val m = v.first as Map<Int, Any?>

                var found = false

                for (i in v.second as Iterable<Int>) {

                    // Upward steps may land anywhere in (prevInt, v2]; downward steps land in [v2,
                    // prevInt).
                    val place = if (ascending) {
                        i in (prevInt + 1)..v2
                    } else {
                        i in v2 until prevInt
                    }

                    if (place) {
                        found = true
                        prevInt = i
                        result.add(m[i]!!)
                        break
                    }
                }

                // Migrations start at prevInt but none lands within range, so the walk cannot
                // continue.
                if (!found) return null
            }

            return result
        }

        // Combines both checks. The no-break space U+00A0 counts as a space char but not as Java
        // whitespace, while tab and newline are whitespace but not space chars.
        fun isSpaceLike(c: Char): Boolean {
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }

        // prependIndent adds four spaces and is applied to the joined items and to the closer
        // separately, so [a, b] gives "    a,b" followed by "     }". An empty collection joins to
        // a blank line, which prependIndent turns into four spaces.
        fun formatSetLiteral(c: Collection<*>): String {
            return c.joinToString(",").prependIndent() + " }".prependIndent()
        }

        // Same as formatSetLiteral, except that the indented closer is "}," instead of " }".
        fun formatSetItems(c: Collection<*>): String {
            return c.joinToString(",").prependIndent() + "},".prependIndent()
        }

        fun formatCollectionBlock(c: Collection<*>): String {
            // An empty collection gives just " }". Otherwise each element goes on its own line:
            // [a, b] passes "\na,\nb\n" to prependIndent before "}," is appended.
            if (c.isEmpty()) return " }"

            // prependIndent replaces the blank first and last lines with four spaces, so [a, b]
            // becomes "    \n    a,\n    b\n    " and then "},". The closer therefore ends up
            // after the indent on the last line.
            return buildString {
                append(
                    (
                        c.joinToString(
                            separator = ",\n",
                            prefix = "\n",
                            postfix = "\n"
                        )
                    ).prependIndent()
                )
                append("},")
            }
        }

        // Accepts actual when it equals expected, or when it is one pair of parentheses around
        // expected, with spaces inside trimmed. "( abc )" matches "abc". "(a)(b)" fails because
        // the first ')' brings the balance to zero before the last char. "((x))" fails against "x"
        // because only one layer is removed. A null expected matches nothing.
        fun matchesWrappedValue(actual: String, expected: String?): Boolean {
            if (actual == expected) return true

            if (actual.isEmpty()) return false

            var balance = 0
            var index = 0

            for (char in actual) {
                val isFirst = index == 0

                // A value that does not start with '(' cannot be a wrapped value.
                if (isFirst && char != '(') return false

                when (char) {
                    '(' -> balance++
                    ')' -> {
                        // The balance may return to zero only at the last char; an earlier zero
                        // means the outer pair does not enclose the whole string.
                        balance--
                        if (balance == 0 && index != actual.lastIndex) return false
                    }
                }

                index++
            }

            // An unclosed '(' leaves the balance above zero.
            if (balance != 0) return false

            // The checks above guarantee that the first char is '(' and the last is ')', so
            // dropping those two and trimming yields the wrapped content.
            val inner = actual.substring(1, actual.lastIndex).trim()

            return inner == expected
        }

        // Closes the statement the way try-with-resources does; a null statement is simply
        // ignored.
        fun closeResource(c: SQLiteStatement?, e: Throwable?) {
            when {
                c == null -> {
                    return
                }

                e == null -> {
                    c.close()
                }

                else -> {
                    // With a pending throwable, a close failure is caught so it does not replace
                    // e, and both are handed to addSuppressed. Without one, close failures propagate.
                    try {
                        c.close()
                    } catch (throwable: Throwable) {
                        e.addSuppressed(throwable)
                    }
                }
            }
        }

        // Copies the source dimensions into size, swapped when the image track reports a 90 or 270
        // degree rotation: a 4000x3000 source with rotation 90 becomes width 3000, height 4000.
        // Only the first track whose MIME type starts with image/ is used. With no such track, or
        // when the extractor throws, size is left as it was and the failure is only logged.
        fun readHeifDimensions(
            size: ImageSize,
            extractor: MediaExtractor
        ) {
            try {
                val trackCount = extractor.trackCount

                var rotation = 0

                for (i in 0 until trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    if (mime?.startsWith("image/") == true) {
                        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                            rotation = format.getInteger(MediaFormat.KEY_ROTATION)
                        }
                        val (width, height) = if (rotation == 90 || rotation == 270) {
                            (size.sourceHeight) to (size.sourceWidth)
                        } else {
                            size.sourceWidth to size.sourceHeight
                        }

                        size.width = width
                        size.height = height
                        size.rotation = rotation
                        return
                    }
                }
            } catch (e: Exception) {
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
            }
        }

        // Queries the single SMS row for smsId, projecting ADDRESS and then THREAD_ID, which is
        // why the cursor is read at indices 0 and 1. A null cursor or an empty result gives null,
        // and use closes the cursor whenever one is returned.
        @JvmStatic fun getSmsAddressAndThread(context: Context, smsId: Long): MessageRow? {
            val resolver = context.contentResolver
            val smsUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, smsId)
            val c = resolver.query(
                smsUri,
                arrayOf(
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.THREAD_ID
                ),
                null, null, null) ?: return null;
            return c.use {
                if (it.moveToFirst()) {
                    MessageRow(
                        c.getString(0),
                        c.getLong(1)
                    )
                } else null
            }
        }

        // isBlank also rejects names made only of whitespace. ":memory:" is refused because SQLite
        // treats that name as an in-memory database rather than a file.
        fun <T : RoomDatabase> buildDatabase(context: Context, klass: Class<T>, name: String): RoomDatabase.Builder<T> {

            if (name.isBlank()) {
                throw java.lang.IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder")
            }

            if (name == ":memory:") {
                throw java.lang.IllegalArgumentException("Cannot build a database with the special name ':memory:'. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder")
            }

            return Room.databaseBuilder(context, klass, name)
        }

        fun isMigrationRequired(config: DatabaseConfiguration, fromVersion: Int, toVersion: Int): Boolean {

            // When config.allowDestructiveMigrationOnDowngrade is set, a fromVersion above
            // toVersion is refused outright. Otherwise config.requireMigration must be set and
            // fromVersion must be absent from config.migrationNotRequiredFrom; a null set refuses
            // nothing.
            if (fromVersion > toVersion) {
                if (config.allowDestructiveMigrationOnDowngrade) {
                    return false
                }
            }

            // Example: with requireMigration set and migrationNotRequiredFrom {3}, upgrading from
            // 3 gives false and from 4 gives true; downgrading 5 to 3 with destructive downgrade
            // allowed gives false.
            val blackList = config.migrationNotRequiredFrom

            if (config.requireMigration && (blackList == null || !blackList.contains(fromVersion))) {
                return true
            }

            return false
        }

        // Prefers the framework's parent intent and otherwise reads the manifest. A missing
        // manifest entry for the activity itself becomes IllegalArgumentException, while a bad
        // parent name is logged and gives null. A parent with no parent of its own gets a
        // main-activity intent; any other parent gets a plain component intent.
        fun getSupportParentActivityIntent(activity: AppCompatActivity): Intent? {

            (activity.getParentActivityIntent())?.let {

                return it
            }

            val parentName = try {

                getParentActivityName(activity, activity.getComponentName())

            } catch (e: PackageManager.NameNotFoundException) {
                throw IllegalArgumentException(e);
            }

            return parentName?.let {

                val parentActivity = ComponentName(activity, it)

                try {

                    if (getParentActivityName(activity, parentActivity) == null) {
                        Intent.makeMainActivity(parentActivity)
                    } else Intent().setComponent(parentActivity)

                } catch (e: PackageManager.NameNotFoundException) {
                    Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '$it' in manifest")
                    null
                }
            }
        }

        @Throws(PackageManager.NameNotFoundException::class)
        fun getParentActivityName(context: Context, componentName: ComponentName): String? {

            // Throws NameNotFoundException when the component is not declared; each caller decides
            // whether that is fatal.
            val activityInfo = context.packageManager.getActivityInfo(
                componentName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 269222528 else 787072
            )

            // The manifest parentActivityName attribute wins over the support-library meta-data
            // key.
            if (activityInfo.parentActivityName != null) {
                return (activityInfo.parentActivityName)
            }

            val metaData = (activityInfo.metaData)

            if (metaData == null) {
                return null;
            }

            val parentActivity = metaData.getString("android.support.PARENT_ACTIVITY");

            if (parentActivity == null) {
                return null;
            }

            // A leading dot is relative to the app's package: ".Main" becomes the package name
            // followed by ".Main".
            return if (parentActivity[0] == '.') {
                context.packageName + parentActivity;
            } else {
                parentActivity
            }
        }

        // Resolves a parent the same way as the fallback in getSupportParentActivityIntent, but
        // for any component. The parent is built in componentName's package, NameNotFoundException
        // reaches the caller, and the result is null when no parent is declared.
        @Throws(PackageManager.NameNotFoundException::class)
        fun getParentActivityIntentFor(
            activity: AppCompatActivity,
            componentName: ComponentName
        ): Intent? {

            val parentName = getParentActivityName(activity, componentName) ?: return null

            val parentActivity = ComponentName(componentName.packageName, parentName)

            return if (getParentActivityName(activity, parentActivity) == null) {
                Intent.makeMainActivity(parentActivity)
            } else {
                Intent().setComponent(parentActivity)
            }
        }

        // On API 28 and above the view's own metrics params are used directly. Below that the
        // params are rebuilt from a copy of the view's paint, its break strategy and hyphenation
        // frequency, and a text direction chosen from the view's settings.
        fun getTextParams(textView: AppCompatTextView): PrecomputedTextCompat.Params {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                return PrecomputedTextCompat.Params(textView.textMetricsParams)
            }

            var textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR

            val breakStrategy = textView.breakStrategy

            val hyphenationFrequency = textView.hyphenationFrequency

            // Password fields are always laid out left to right.
            if (textView.transformationMethod is PasswordTransformationMethod) {

                textDir = TextDirectionHeuristics.LTR

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                (textView.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {

                when (Character.getDirectionality(DecimalFormatSymbols.getInstance(textView.textLocale).digitStrings[0]
                    .codePointAt(0))) {

                    Character.DIRECTIONALITY_RIGHT_TO_LEFT, Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> textDir =
                        TextDirectionHeuristics.RTL

                    else -> textDir = TextDirectionHeuristics.LTR
                }

            } else {

                // All remaining views take their direction from the textDirection setting through
                // useDefaults.
                textDir = useDefaults(textView, textDir)
            }

            // TextPaint(textView.paint) copies the paint, so later changes to the view's paint do
            // not alter these params.
            return PrecomputedTextCompat.Params.Builder(TextPaint(textView.paint)).setTextDirection(textDir).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build()
        }

        // Maps the view's textDirection to a heuristic. FIRST_STRONG_LTR keeps the default that
        // was passed in. Any value not listed, such as inherit, becomes FIRSTSTRONG_RTL when the
        // layout is right to left and otherwise keeps that default.
        private fun useDefaults(
            textView: AppCompatTextView,
            textDir: TextDirectionHeuristic
        ) : TextDirectionHeuristic {

            val isRtl = textView.layoutDirection == View.LAYOUT_DIRECTION_RTL

            var textDir1 = textDir

            when (textView.textDirection) {
                View.TEXT_DIRECTION_ANY_RTL -> textDir1 = TextDirectionHeuristics.ANYRTL_LTR

                View.TEXT_DIRECTION_LTR -> textDir1 = TextDirectionHeuristics.LTR

                View.TEXT_DIRECTION_RTL -> textDir1 = TextDirectionHeuristics.RTL

                View.TEXT_DIRECTION_LOCALE -> textDir1 = TextDirectionHeuristics.LOCALE

                View.TEXT_DIRECTION_FIRST_STRONG_LTR -> {}

                View.TEXT_DIRECTION_FIRST_STRONG_RTL -> textDir1 = TextDirectionHeuristics.FIRSTSTRONG_RTL

                else -> {
                    if (isRtl) textDir1 = TextDirectionHeuristics.FIRSTSTRONG_RTL
                }
            }
            return textDir1
        }

        // Below API 28 the distance from the top to the first baseline is emulated with top
        // padding. Negative values are rejected before any change is made.
        fun setFirstBaselineTopPadding(textView: TextView, paddingFirstPx: Int) {

            if (paddingFirstPx < 0) throw IllegalArgumentException()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                textView.setFirstBaselineToTopHeight(paddingFirstPx)

            } else {

                var top =
                    if (textView.includeFontPadding) textView.paint.fontMetricsInt.top else textView.paint.fontMetricsInt.ascent

                // top and ascent are negative, so the padding is paddingFirstPx + top: an ascent
                // of -20 and a request of 32 give padding 12. A request no larger than abs(top)
                // leaves the padding as it is.
                if (paddingFirstPx > abs(top)) {

                    textView.setPadding(
                        textView.paddingLeft,
                        paddingFirstPx + top,
                        textView.paddingRight,
                        textView.paddingBottom
                    )
                }
            }
        }

        // Applies on every API level. bottom and descent are positive, so the padding is
        // paddingLastPx - bottom: a descent of 5 and a request of 12 give 7. Requests up to
        // abs(bottom) change nothing.
        fun setLastBaselineBottomPadding(textView: TextView, paddingLastPx: Int) {

            if (paddingLastPx < 0) throw IllegalArgumentException()

            var bottom =
                if (textView.includeFontPadding) textView.paint.fontMetricsInt.bottom else textView.paint.fontMetricsInt.descent

            if (paddingLastPx > abs(bottom)) {

                textView.setPadding(
                    textView.paddingLeft,
                    textView.paddingTop,
                    textView.paddingRight,
                    paddingLastPx - bottom
                )
            }
        }

        // API 26 and above use the platform tooltip. Below that, empty or null text also clears
        // the view's long-click and hover listeners and turns long-click off, so the view stops
        // responding to those gestures. Non-empty text is passed on together with the view.
        fun setTooltipTextCompat(view: View, text: CharSequence?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                view.setTooltipText(text)
            } else {

                val pendingHandler = n.z3_2.q
                if (pendingHandler != null && pendingHandler.g === view) {

                    n.z3_2.b(null);
                }

                if (TextUtils.isEmpty(text)) {
                    (n.z3_2.r)?.let {

                        if (it.g === view) {
                            it.a();
                        }
                    }

                    view.setOnLongClickListener(null);
                    view.isLongClickable = false;
                    view.setOnHoverListener(null);

                } else {

                    n.z3_2(view, text)
                }
            }
        }

        // Null callbacks, and any callback below API 26, come back unchanged.
        fun unwrapActionModeCallback(callback: ActionMode.Callback?): ActionMode.Callback? {
            return if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TextViewCompat.unwrapCustomSelectionActionModeCallback(callback) else callback
        }

        fun wrapActionModeCallback(callback: ActionMode.Callback?, tv: TextView): ActionMode.Callback? {
            // Wrapping happens only on API 26 and 27, and never twice, because TextViewCompat
            // returns a wrapped callback as is. unwrapActionModeCallback reverses it on API 26 and
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                return if (callback == null) {
                    null
                } else TextViewCompat.wrapCustomSelectionActionModeCallback(tv, callback)
            }
            return callback
        }

        // Rebuilds the conversation notification from the current unread messages and cancels it
        // when none remain. No reply body is passed, so the post may alert.
        @JvmStatic fun refreshThreadNotification(context: Context, threadId: Long) {

            val messages = loadUnreadMessages(context, threadId)
            if (messages.isEmpty()) {

                cancelThreadNotification(context, threadId)
            } else {

                showMessageNotification(context, threadId, messages, null)
            }
        }

        fun loadUnreadMessages(context: Context, threadId: Long): ArrayList<MessageInfo> {
            val messages = MessageBuilder.threadMessages(context, threadId, 30, Long.MAX_VALUE)

            // Only the newest 8 unread inbox messages are kept.
            val sliced = messages.filter {

                // Only rows whose read value is exactly Boolean false pass; a row with a missing
                // or non-Boolean read entry is dropped.
                it["box"] == "inbox" && it["read"] == false
            }.let { c ->

                val dropCount = c.size - 8
                // Keeps the tail of the filtered list: 11 matches give dropCount 3 and the slice
                // 3..10, while 8 or fewer matches are kept whole.
                if (dropCount <= 0) c
                else c.slice(dropCount until c.size)
            }

            val msgs = sliced.map {
                // A missing address becomes the empty string, which then serves both for the name
                // lookup and as the sender key.
                val sender = it["address"] as? String ?: ""
                MessageInfo(
                    it["date"] as Long,
                    sender,
                    ContactNameCache.lookupContactName(context, sender),
                    MessagingUtils.getSnippet(it)
                )
            }

            return ArrayList(msgs)
        }

        // The name is the contact name when one is found, then the raw recipient, then the word
        // recipient. The id is 600000 plus the thread id modulo 100000, so thread 123456 gives
        // 623456, and the same id also goes to createThreadPendingIntent.
        @JvmStatic fun showMessageNotSent(threadId: Long, context: Context, recipient: String?) {
            val name = (ContactNameCache.lookupContactName(context, recipient) ?: recipient ?: "recipient")
            val notifId = 600000 + (threadId % MMS_DISPATCH_NOTIFICATION_LANES).toInt()
            NotificationCompat.Builder(context, "messages").apply {
                setSmallIcon(R.drawable.ic_stat_sms)
                setContentTitle("Message not sent")
                setContentText("To $name. Open the conversation to try again.")
                setCategory("err")
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setContentIntent(GatewayHelper.createThreadPendingIntent(context, threadId, recipient, notifId))
                setAutoCancel(true)
            }.also { GatewayHelper.showNotification(context, notifId, it) }
        }

        fun showMessageNotification(context: Context, threadId: Long, unreadHistory: ArrayList<MessageInfo>, bodyOfTheReply: String?) {

            // Thread ids map to 100000 + threadId modulo 500000, so thread 42 gives 100042.
            // cancelThreadNotification uses the same formula, and updateMessagesGroup counts this
            // range.
            val notificationInternalId = (threadId % 500000).toInt() + 100000

            // Distinct sender addresses, kept in first-seen order.
            val recipients = unreadHistory.map { it.address }.let { addresses ->
                ArrayList<String>(addresses.size).apply {
                    addresses.forEach { if (!contains(it)) add(it) }
                }
            }

            // One Person per address, keyed by the address. Each is named from the first message
            // sent from that address, falling back to the address when that message has no name.
            val senderByAddress: Map<String, Person> =
                recipients
                    .associateWith { address ->
                        val contactName = unreadHistory.first { it.address == address }.name ?: address

                        Person.Builder().apply {
                            setName(contactName)
                            setIcon(null)
                            setUri(null)
                            setKey(address)
                            setBot(false)
                            setImportant(false)
                        }.build()
                    }

            val meSender = Person.Builder().apply {
                setName("You")
                setIcon(null)
                setUri(null)
                setKey(null)
                setBot(false)
                setImportant(false)
            }.build()

            // The user is the style's own person. With more than one sender the notification
            // becomes a group conversation titled with every sender's name.
            val messagingStyle = NotificationCompat.MessagingStyle(meSender).also {
                if (recipients.size > 1) {
                    it.setGroupConversation(true)
                    it.setConversationTitle(recipients.joinToString(", ") { address ->
                        senderByAddress[address]!!.name.toString()
                    })
                }
            }

            val messages = messagingStyle.messages

            for (message in unreadHistory) {

                // getValue cannot miss here, because every address in unreadHistory went into
                // recipients.
                val sender = senderByAddress.getValue(message.address)

                messages.add(NotificationCompat.MessagingStyle.Message(message.body, message.date, sender))

                // Keeps at most 25 lines by dropping the oldest.
                if (messages.size > MAX_MESSAGE_HISTORY_LINES) {
                    messages.removeAt(0)
                }
            }

            if (bodyOfTheReply != null) {
                // The just-sent reply is added with a null person, which MessagingStyle shows as
                // the user, and the same 25-line cap applies.
                messages.add(NotificationCompat.MessagingStyle.Message(bodyOfTheReply, System.currentTimeMillis(), null as Person?))

                if (messages.size > MAX_MESSAGE_HISTORY_LINES) {
                    messages.removeAt(0)
                }
            }

            // unreadHistory must not be empty, or last() throws NoSuchElementException;
            // refreshThreadNotification cancels instead of calling this when there are no
            // messages.
            val last = unreadHistory.last()

            NotificationCompat.Builder(context, "messages").apply {

                setSmallIcon(R.drawable.ic_stat_sms)

                setStyle(messagingStyle)

                // Latest message as the collapsed preview title and body.
                setContentTitle(last.name ?: last.address)
                setContentText(last.body)

                setCategory("msg")

                setPriority(NotificationCompat.PRIORITY_HIGH)

                setGroup(MESSAGE_NOTIFICATION_GROUP_KEY)

                setNumber(unreadHistory.size)

                // A reply stamps the current time; otherwise the time shown is the newest
                // message's date.
                setWhen(if (bodyOfTheReply != null) System.currentTimeMillis() else last.date)

                setShowWhen(true)

                // A reply refreshes the notification without alerting again.
                setOnlyAlertOnce(bodyOfTheReply != null)

                setAutoCancel(true)

                setContentIntent(GatewayHelper.createThreadPendingIntent(
                    context, threadId, last.address, notificationInternalId
                ))

                val replyInput = RemoteInput.Builder("reply_text").setLabel("Reply").build()

                // The reply intent also carries the distinct recipient addresses under
                // "addresses".
                val replyIntent = buildNotificationIntent(threadId, context, "app.elrolio.full.action.NOTIFICATION_REPLY")
                    .putStringArrayListExtra("addresses", ArrayList(recipients))

                // FLAG_MUTABLE is required on API 31 and above so the system can add the typed
                // RemoteInput text to the intent. setShowsUserInterface(false) marks the reply as
                // handled without opening an activity.
                val replyAction = NotificationCompat.Action.Builder(
                    0, "Reply",
                    PendingIntent.getBroadcast(context, 0, replyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
                ).apply {
                    addRemoteInput(replyInput)
                    setAllowGeneratedReplies(true)
                    setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    setShowsUserInterface(false)
                }.build()

                addAction(replyAction)

                // Mark-as-read gets no filled-in data, so it is immutable. Both actions use
                // request code 0 and differ by action string and thread URI.
                val markReadAction = NotificationCompat.Action.Builder(
                    0, "Mark as read",
                    PendingIntent.getBroadcast(context, 0,
                        buildNotificationIntent(threadId, context, "app.elrolio.full.action.NOTIFICATION_MARK_READ"),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                ).apply {
                    setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                    setShowsUserInterface(false)
                }.build()

                addAction(markReadAction)

            }.also { GatewayHelper.showNotification(context, notificationInternalId, it) }

            // Refreshes the group summary with this thread's id counted as present.
            updateMessagesGroup(context, notificationInternalId, true)
        }

        // The per-thread data URI keeps each thread's PendingIntents distinct.
        fun buildNotificationIntent(
            threadId: Long,
            context: Context,
            action: String
        ): Intent = Intent(action, Uri.parse("elrolio-notification://thread/$threadId"),
            context, NotificationActionReceiver::class.java).putExtra("threadId", threadId)

        // ct_l is the MMS content-location column, so a match means a message with that download
        // location is already in the provider. A null cursor counts as not found.
        @JvmStatic fun mmsExistsByLocation(context: Context, location: String?): Boolean {
            val cursor = context.contentResolver.query(
                Telephony.Mms.CONTENT_URI,
                arrayOf("_id"),
                "ct_l = ?",
                arrayOf(location),
                null
            ) ?: return false
            return cursor.use { it.count > 0 }
        }

        // Does nothing without SMS permissions. Buffered files are handled oldest first: each is
        // parsed, deleted whether or not parsing worked, and inserted as pending unless its
        // location is already known to CursorUtil or to the provider.
        @JvmStatic fun processPendingMms(context: Context, justReceived: String?) {
            if (!GatewayHelper.hasSmsPermissions(context)) return

            val buffer = File(context.noBackupFilesDir, "pending_mms")
            buffer.listFiles()?.let { pendingFiles ->
                pendingFiles.sortedBy { it.lastModified() }.forEach { temp ->
                    // The file name ends in "_<subId>"; without it the default SMS subscription is used.
                    val baseName = temp.name.substringBeforeLast(".")
                    // For example, "abc_2.pdu" gives baseName "abc_2" and subscription 2, while
                    // "abc.pdu" has no numeric tail, so the default subscription is used.
                    val tokens = baseName.split("_")
                    val foreignSubId = tokens.last().toIntOrNull()
                        ?: SubscriptionManager.getDefaultSmsSubscriptionId()

                    val pdu = try {
                        ConnectionUtil.parseMessage(FileSource.readBytes(temp))
                    } catch (e: Exception) {
                        null
                    }
                    // The file is deleted before the null check, so an unparsable file is dropped
                    // rather than retried.
                    temp.delete()
                    if (pdu == null) return@forEach

                    val location = pdu.location
                    if (!CursorUtil.isAlreadyStored(context, location) && !mmsExistsByLocation(context, location)) {
                        CursorUtil.insertPending(context, pdu, foreignSubId)
                    }
                }
                // File.delete removes the directory only when it is empty, so any leftover files
                // keep it in place.
                buffer.delete()
            }

            // Retry the download of every other pending MMS.
            CursorUtil.loadPending(context)
                .filter { it.key != justReceived }
                .forEach { pendingMms ->
                    downloadMms(context, pendingMms)
                }
        }

        // Gives up silently once 5 attempts are recorded, removing the record. Otherwise the
        // incremented count is written back before the request, so every call counts even if no
        // result arrives: a stored 4 becomes 5, and the next call drops the record. Any earlier
        // download file is deleted first, and a rejected request shows the not-downloaded
        // notification.
        @JvmStatic fun downloadMms(context: Context, pending: PendingMms) {
            var attempts = pending.attempts
            val subId = pending.subId
            val location = pending.location
            val key = pending.key
            if (attempts >= 5) {
                context.getSharedPreferences(TEMP_PREFS, Context.MODE_PRIVATE).edit().remove(key).apply()
                return
            }
            attempts++
            val record = JSONObject()
                .put("location", location)
                .put("transactionId", pending.transactionId)
                .put("from", pending.from ?: JSONObject.NULL)
                .put("subId", subId)
                .put("attempts", attempts)
                .put("receivedAt", pending.receivedAt)
            context.getSharedPreferences(TEMP_PREFS, Context.MODE_PRIVATE).edit()
                .putString(key, record.toString())
                .apply()
            val file = MmsFiles.fileFor(context, "download-$key.pdu")
            file.delete()
            try {
                val manager = SmsUtils.smsManagerFor(context, subId)
                val uri = MmsFiles.uriFor(context, file)
                manager.downloadMultimediaMessage(context, location, uri, null,
                    DbUtil.getBroadcastPendingIntent(context, "app.elrolio.full.action.MMS_DOWNLOADED", key))
            } catch (e: Exception) {
                Log.e("MmsDownloader", "downloadMultimediaMessage rejected")
                showMmsNotDownloaded(context, pending)
            }
        }

        // Cancels the thread's notification and refreshes the group summary.
        @JvmStatic fun cancelThreadNotification(context: Context, threadId: Long) {
            // Uses the same id formula as showMessageNotification, so the matching thread
            // notification is cancelled.
            val notificationInternalId = (threadId % 500000).toInt() + 100000

            NotificationManagerCompat.from(context).cancel(null, notificationInternalId)
            // present = false removes this id before counting, even if the system still lists it.
            updateMessagesGroup(context, notificationInternalId, present = false)
        }

        // Prefers the attempt count from the stored record, which downloadMms has already
        // incremented, over the possibly older one in pending. At 5 or more the record is removed,
        // but the notification is still shown.
        @JvmStatic fun showMmsNotDownloaded(context: Context, pending: PendingMms) {
            val key = pending.key
            val prefs = context.getSharedPreferences(TEMP_PREFS, Context.MODE_PRIVATE)
            val stored = prefs.getString(key, null)?.let {
                CursorUtil.parsePendingMms(key, it)
            }
            if ((stored ?: pending).attempts >= 5) {
                context.getSharedPreferences(TEMP_PREFS, Context.MODE_PRIVATE).edit()
                    .remove(pending.key)
                    .apply()
            }
            val name = ContactNameCache.lookupContactName(context, pending.from) ?: pending.from ?: "a sender"
            // The location's hash masked to 16 bits plus 700000 gives ids 700000 to 765535, one
            // per location; setOnlyAlertOnce keeps repeat failures for the same location quiet.
            val notificationInternalId = pending.location.hashCode().and(0xffff).plus(
                MMS_FAILED_NOTIFICATION_BASE)

            NotificationCompat.Builder(context, "messages").apply {
                setSmallIcon(R.drawable.ic_stat_sms)
                setContentTitle("MMS from $name not downloaded yet")
                setContentText("Check that mobile data is on. SMS Flow will try again.")
                setOnlyAlertOnce(true)
                setContentIntent(GatewayHelper.createMainPendingIntent(
                    context, notificationInternalId
                ))
                setAutoCancel(true)
            }.also {
                GatewayHelper.showNotification(context, notificationInternalId, it)
            }
        }

        // Counts the live group notifications, then adds or removes messagesId explicitly so the
        // count reflects the post or cancel that triggered this call whether or not the system
        // list shows it yet.
        fun updateMessagesGroup(context: Context, messagesId: Int, present: Boolean) {
            // Without a NotificationManager nothing is updated.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // The summary counts the live per-thread message notifications (ids 100000..599999),
            // with the current one added or removed.
            val ids = nm.activeNotifications
                .filter { it.notification.group == MESSAGE_NOTIFICATION_GROUP_KEY && it.id in 100000 until 600000 }
                .mapTo(LinkedHashSet()) { it.id }

            if (present) ids.add(messagesId) else ids.remove(messagesId)

            val count = ids.size
            // With no conversations left, the summary (id 1999) is cancelled instead of posted.
            if (count == 0) {
                NotificationManagerCompat.from(context).cancel(null, 1999)
                return
            }

            NotificationCompat.Builder(context, "messages").apply {
                setSmallIcon(R.drawable.ic_stat_sms)
                setContentTitle(if (count == 1) "1 conversation" else "$count conversations")
                setGroup(MESSAGE_NOTIFICATION_GROUP_KEY)
                setGroupSummary(true)
                // GROUP_ALERT_CHILDREN keeps the summary silent, so only the thread notifications
                // alert.
                setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                setAutoCancel(true)
                setContentIntent(GatewayHelper.createMainPendingIntent(context, 1999))
            }.also {
                GatewayHelper.showNotification(
                    context, 1999, it
                )
            }
        }

        // Preferences file that holds pending MMS records by key; downloadMms and
        // showMmsNotDownloaded both read and write it.
        private const val TEMP_PREFS = "mms_pending"
        // Modulus for the ids of unsent-message notifications, which start at 600000.
        private const val MMS_DISPATCH_NOTIFICATION_LANES = 100_000L
        // Base for failed-download ids; 16-bit location hashes are added to it.
        private const val MMS_FAILED_NOTIFICATION_BASE = 700_000

        // Public group key; updateMessagesGroup filters active notifications by it.
        const val MESSAGE_NOTIFICATION_GROUP_KEY = "app.elrolio.full.MESSAGES"
        // Cap on the lines kept in a conversation notification's messaging style.
        private const val MAX_MESSAGE_HISTORY_LINES = 25
    }
}
