/*
 * Registers itself as the handler of a Flutter method channel and answers each call either inline
 * (role, permission and settings queries) or from a coroutine that moves provider work to
 * Dispatchers.IO. Message calls are delegated to BridgeInvoker and contact search to
 * TaskSuspendLambda. Each exception type they throw is mapped to an error code before replying.
 * The companion's helpers read numeric arguments, and load and query repeat the two IO paths for
 * callers that hold a MethodCall, without the permission gate.
 */
package messages

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import app.send.tracker.SendStateException
import app.elrolio.bridge.BridgeInvoker
import app.elrolio.bridge2.GatewayHelper
import app.elrolio.contacts.TaskSuspendLambda
import app.gateway.outbox.BooleanResultHandler

import androidx.core.content.ContextCompat

import io.flutter.plugin.common.BinaryMessenger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles the `sms_flow/messages` method channel.
 *
 * Message and contact calls run on [Dispatchers.IO] from a supervised scope and report
 * failures as `NOT_DEFAULT_SMS_APP`, `INVALID_ARGUMENT`, `PERMISSION_DENIED` or
 * `PROVIDER_ERROR`. Except for `getSubscriptions`, [SUPPORTED_METHODS] are refused with
 * `NOT_DEFAULT_SMS_APP` when [GatewayHelper.hasSmsPermissions] is false.
 */
class MessagesChannel(
    messenger: BinaryMessenger,
    internal val context: Context,
    private val roleRequester: RoleRequester,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, "sms_flow/messages")
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; the Main dispatcher means
     * every reply is sent on the main thread once withContext returns.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        // Initializers run in order, so this must stay below the channel property or it would see
        // an uninitialised channel.
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isDefaultSmsApp" -> {
                // RoleManager exists from API 29; on older releases roleManager is null and the
                // package comparison below decides.
                val roleManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    context.getSystemService(RoleManager::class.java)
                } else null
                // The package comparison is also used when the device offers no SMS role.
                val isDefault = if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                    roleManager.isRoleHeld(RoleManager.ROLE_SMS)
                } else {
                    Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
                }
                result.success(isDefault)
            }
            "requestDefaultSmsRole" -> {
                // No reply is sent here; the role requester replies later through the wrapped
                // result.
                roleRequester.requestDefaultSmsRole(BooleanResultHandler(result, 0))
            }
            "getPermissionState" -> {
                val isDefault = GatewayHelper.isDefaultSmsApp(context)
                // True when GatewayHelper can build an intent for the role request, false when it
                // returns null.
                val roleAvailable = GatewayHelper.defaultSmsRoleIntent(context) != null
                // all() over an empty permission list would report true.
                val hasSms = GatewayHelper.REQUIRED_SMS_PERMISSIONS.all {
                    ContextCompat.checkSelfPermission(context, it) ==
                        PackageManager.PERMISSION_GRANTED
                }
                val hasContacts =
                    GatewayHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)
                val hasPhone =
                    GatewayHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE)
                // From API 33 the runtime permission and the app-level notification switch must
                // both be on; earlier releases check only the switch.
                val hasNotifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    GatewayHelper.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS) &&
                        NotificationManagerCompat.from(context).areNotificationsEnabled()
                } else {
                    NotificationManagerCompat.from(context).areNotificationsEnabled()
                }
                result.success(mapOf(
                    "isDefault" to isDefault,
                    "roleAvailable" to roleAvailable,
                    "sms" to hasSms,
                    "contacts" to hasContacts,
                    "phone" to hasPhone,
                    "notifications" to hasNotifications,
                ))
            }
            "searchContacts" -> {
                scope.launch {
                    try {
                        val query = call.argument<String>("query") ?: ""
                        // A missing or non-numeric limit gives 20; 0 becomes 1, 500 becomes 200,
                        // and 3.7 becomes 3.
                        val limit = optInt(call, "limit", 20).coerceIn(1, 200)
                        val contacts =
                            withContext(Dispatchers.IO) { TaskSuspendLambda(this@MessagesChannel, query, limit).invoke(null) }
                        result.success(contacts)
                    } catch (e: SecurityException) {
                        result.error(
                            "PERMISSION_DENIED",
                            "Missing permission for searchContacts",
                            null,
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "searchContacts failed")
                        result.error("PROVIDER_ERROR", "searchContacts failed", null)
                    }
                }
            }
            "refreshContactNames" -> {
                // Clearing the cache makes later name lookups read afresh; the reply is true in
                // every case.
                ContactNameCache.cache.evictAll()
                result.success(true)
            }
            "openNotificationSettings" -> {
                // Opens this app's notification settings; replies false if the screen can't be started.
                val started = try {
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    } else {
                        // Before API 26 there is no per-app notification screen, so the app
                        // details page is opened instead.
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + context.packageName),
                        )
                    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Activities started from a non-Activity context need FLAG_ACTIVITY_NEW_TASK,
                    // which is added above.
                    context.startActivity(intent)
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "Cannot open notification settings")
                    false
                }
                result.success(started)
            }
            in SUPPORTED_METHODS -> {
                scope.launch {
                    // Only getSubscriptions skips the SMS permission gate.
                    val isMethodAllowedWithoutDefault = call.method == "getSubscriptions"
                    if (!isMethodAllowedWithoutDefault && !GatewayHelper.hasSmsPermissions(context)) {
                        // The current role state goes into the error details, so the caller sees
                        // it alongside the refusal.
                        val isDefault = GatewayHelper.isDefaultSmsApp(context)
                        result.error(
                            "NOT_DEFAULT_SMS_APP",
                            "Set SMS Flow as default to read and send messages",
                            mapOf(
                                "isDefault" to isDefault,
                            ),
                        )
                        // Returning here means BridgeInvoker never runs for a refused call.
                        return@launch
                    }
                    try {
                        // The BridgeInvoker block runs on IO and its return value becomes the
                        // reply; the coroutine resumes on Main to send it.
                        val value = withContext(Dispatchers.IO,
                            BridgeInvoker(this@MessagesChannel, call, null, 5) as suspend CoroutineScope.() -> Any?
                        )
                        result.success(value)
                    } catch (e: SendStateException) {
                        result.error("NOT_DEFAULT_SMS_APP", e.message, null)
                    } catch (e: IllegalArgumentException) {
                        result.error("INVALID_ARGUMENT", e.message, null)
                    } catch (e: SecurityException) {
                        // Only the method name is logged, not the exception.
                        Log.e(TAG, "Permission denied in ${call.method}")
                        result.error("PERMISSION_DENIED", "Missing permission for ${call.method}", null)
                    } catch (e: Exception) {
                        Log.e(TAG, "${call.method} failed")
                        result.error("PROVIDER_ERROR", "${call.method} failed", null)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "MessagesChannel"

        /**
         * This set is consulted only after the explicit branches above. A name that appears both
         * here and in an earlier branch takes the earlier branch.
         */
        @JvmField
        val SUPPORTED_METHODS = setOf(
            "getConversations", "getThread", "markThreadRead",
            "deleteThread", "deleteMessage", "search",
            "sendSms", "getSubscriptions", "readPart",
        )

        // Numeric argument as Int, or the default when missing or not a number.
        @JvmStatic
        fun optInt(call: MethodCall, key: String, defaultValue: Int): Int =
            (call.argument<Any>(key) as? Number)?.toInt() ?: defaultValue

        /**
         * Returns null when the key is missing or not a number; a 2.9 argument yields 2.
         */
        @JvmStatic
        fun optLong(call: MethodCall, key: String): Long? =
            (call.argument<Any>(key) as? Number)?.toLong()

        /**
         * The IllegalArgumentException thrown here reaches onMethodCall's catch as
         * INVALID_ARGUMENT with the message "<key> required".
         */
        @JvmStatic
        fun requireLong(call: MethodCall, key: String): Long =
            optLong(call, key) ?: throw IllegalArgumentException("$key required")

        /**
         * A SUPPORTED_METHODS call's IO part (BridgeInvoker kind 5), re-entered by the kept
         * continuation LoadContinuation; replies its value when [result] is given.
         */
        @JvmStatic
        suspend fun load(channel: MessagesChannel, call: MethodCall?, result: MethodChannel.Result?): Any? {
            // This is the same IO call as in onMethodCall, but with no SMS permission check and no
            // exception mapping, so failures propagate to the caller.
            val value = withContext(Dispatchers.IO, BridgeInvoker(channel, call, null, 5) as suspend CoroutineScope.() -> Any?)
            // With a null result the value is only returned, never replied.
            result?.success(value)
            return value
        }

        /**
         * A searchContacts call's IO part (TaskSuspendLambda kind 16), re-entered by the kept
         * continuation QueryContinuation; replies the contacts when [result] is given.
         */
        @JvmStatic
        suspend fun query(channel: MessagesChannel, call: MethodCall?, result: MethodChannel.Result?): Any? {
            val query = call?.argument<String>("query") ?: ""
            // A null call falls back to a limit of 20, and the same 1 to 200 clamp applies as in
            // searchContacts.
            val limit = (call?.let { optInt(it, "limit", 20) } ?: 20).coerceIn(1, 200)
            // Exceptions here are not turned into error replies; they reach whoever resumed this
            // function.
            val contacts = withContext(Dispatchers.IO) { TaskSuspendLambda(channel, query, limit).invoke(null) }
            result?.success(contacts)
            return contacts
        }
    }

}
