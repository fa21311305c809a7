package e1

import app.gateway.outbox.GatewayMethodHandler
import app.send.tracker.SendStateException
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sending.SmsSender

/**
 * The "sendSms" call of sms_flow/sms, launched in the handler's scope: sends [message] to [to]
 * on IO, then replies true, or NOT_DEFAULT_SMS_APP / SEND_FAILED with the exception's message.
 */
class SendSmsTask(
    private val owner: GatewayMethodHandler,
    private val result: MethodChannel.Result,
    private val to: String,
    private val message: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO) {
                SmsSender.sendSms(owner.context, to, message, null, null)
            }
            result.success(true)
        } catch (e: SendStateException) {
            result.error("NOT_DEFAULT_SMS_APP", e.message, null)
        } catch (e: Exception) {
            result.error("SEND_FAILED", e.message, null)
        }
    }
}
