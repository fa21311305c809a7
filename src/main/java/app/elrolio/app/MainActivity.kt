package app.elrolio.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.Telephony
import app.elrolio.bridge2.GatewayHelper
import app.elrolio.bridge2.MessageBroadcaster
import app.elrolio.contacts.TaskSuspendLambda
import app.gateway.outbox.ActivityLauncher
import app.gateway.outbox.GatewayMethodHandler
import g1.LaunchResultCallback
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import messages.MessagesChannel
import messages.RoleRequester

/**
 * The Flutter host. It registers the channels "sms_flow/sms" (with the "sms_flow/gateway_status"
 * stream) and "sms_flow/messages", turns the intents it is started with (SEND, SENDTO, VIEW with
 * sms: data, OPEN_THREAD from a notification) into the Dart-bound call "openThread", and starts
 * the screens the channels ask for, passing their results back.
 */
class MainActivity : FlutterActivity(), RoleRequester, ActivityLauncher {
    /** The Dart-bound side of "sms_flow/messages": "openThread", and MessageBroadcaster's calls. */
    var messagesMethodChannel: MethodChannel? = null

    /** True while the channel for "openThread" exists: from configureFlutterEngine until onDestroy. */
    var channelReady: Boolean = false

    /** An "openThread" payload kept until Flutter can take it. */
    var pendingOpenThread: Map<String, Any?>? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var gatewayHandler: GatewayMethodHandler? = null
    private var messagesChannel: MessagesChannel? = null
    private var roleCallback: ((Boolean) -> Unit)? = null
    private val launchCallbacks = HashMap<Int, LaunchResultCallback>()
    private var nextRequestCode = FIRST_LAUNCH_REQUEST

    override fun onCreate(savedInstanceState: Bundle?) {
        // Creates the engine and calls configureFlutterEngine.
        super.onCreate(savedInstanceState)
        openThreadFrom(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        gatewayHandler = GatewayMethodHandler(messenger, applicationContext, this, this)
        messagesChannel = MessagesChannel(messenger, applicationContext, this)
        val channel = MethodChannel(messenger, "sms_flow/messages")
        messagesMethodChannel = channel
        MessageBroadcaster.channel = channel
        // Dart's calls on sms_flow/messages show that it listens: a kept "openThread" goes first.
        channel.setMethodCallHandler { call, result ->
            deliverPending()
            messagesChannel?.onMethodCall(call, result)
        }
        channelReady = true
        deliverPending()
    }

    /** Sends the kept "openThread" payload, if any; it is kept again while nobody listens. */
    private fun deliverPending() {
        val pending = pendingOpenThread ?: return
        pendingOpenThread = null
        messagesMethodChannel?.invokeMethod("openThread", pending, keepUnheard(pending))
    }

    /**
     * The reply to a Dart-bound "openThread": notImplemented means no Dart handler listens yet,
     * so the payload goes into pendingOpenThread until Dart next calls on sms_flow/messages.
     */
    fun keepUnheard(payload: Map<String, Any?>): MethodChannel.Result = object : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {
            pendingOpenThread = payload
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openThreadFrom(intent)
    }

    /** TaskSuspendLambda kind 14: the intent's thread goes to Flutter, or into pendingOpenThread. */
    private fun openThreadFrom(intent: Intent?) {
        if (intent == null) return
        scope.launch { TaskSuspendLambda(this@MainActivity, intent, 14).invoke(null) }
    }

    /**
     * Answers true at once when the app already holds the role. Otherwise shows the system's
     * request (RoleManager from API 29, else ACTION_CHANGE_DEFAULT) and answers, when it returns,
     * whether the app is now the default; false when the request can't be shown.
     */
    override fun requestDefaultSmsRole(callback: (Boolean) -> Unit) {
        if (GatewayHelper.isDefaultSmsApp(this)) {
            callback(true)
            return
        }
        val intent = GatewayHelper.defaultSmsRoleIntent(this)
            ?: Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
        // A request still open is answered now, so every caller hears back once.
        roleCallback?.invoke(false)
        roleCallback = callback
        try {
            startActivityForResult(intent, REQUEST_DEFAULT_SMS)
        } catch (e: ActivityNotFoundException) {
            roleCallback = null
            callback(false)
        } catch (e: SecurityException) {
            roleCallback = null
            callback(false)
        }
    }

    override fun startActivityWithCallback(intent: Intent, callback: LaunchResultCallback): Boolean {
        val requestCode = nextRequestCode++
        launchCallbacks[requestCode] = callback
        return try {
            startActivityForResult(intent, requestCode)
            true
        } catch (e: ActivityNotFoundException) {
            launchCallbacks.remove(requestCode)
            false
        } catch (e: SecurityException) {
            launchCallbacks.remove(requestCode)
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_DEFAULT_SMS) {
            val callback = roleCallback
            roleCallback = null
            callback?.invoke(GatewayHelper.isDefaultSmsApp(this))
            return
        }
        launchCallbacks.remove(requestCode)?.onResult(resultCode, data)
    }

    override fun onDestroy() {
        channelReady = false
        if (MessageBroadcaster.channel === messagesMethodChannel) {
            MessageBroadcaster.channel = null
        }
        messagesMethodChannel = null
        gatewayHandler?.removeListener()
        gatewayHandler?.scope?.cancel()
        messagesChannel?.scope?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val REQUEST_DEFAULT_SMS = 1201
        const val FIRST_LAUNCH_REQUEST = 1202
    }
}
