package app.elrolio.bridge2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * Tells the Flutter side that a conversation changed, through the "sms_flow/messages" channel that
 * MainActivity sets. Without an attached channel nothing is sent.
 */
public final class MessageBroadcaster {
    public static volatile MethodChannel channel;

    /**
     * type is the Telephony message type (1 inbox, 2 sent, 4 outbox, 5 failed); threadId is -1 when
     * unknown.
     */
    public static void broadcastMessageChanged(Context context, String address, String preview, int type, long threadId) {
        MethodChannel target = channel;
        if (target == null) {
            return;
        }
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("address", address);
        arguments.put("preview", preview);
        arguments.put("type", type);
        arguments.put("threadId", threadId);
        // Channel calls must be made on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> target.invokeMethod("messageChanged", arguments));
    }
}
