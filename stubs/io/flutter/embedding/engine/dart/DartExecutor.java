// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor (outside
// code, not part of this project). It is the messenger of the engine and the place where the Dart
// side plays: without a codec it keeps, per channel name, the app's method-call handlers and
// stream handlers; the Dart side (a test, or the example) calls methods and gets the Result,
// listens to and cancels event streams with its own EventSink, and receives the app's
// Dart-bound invokeMethod calls through the handler it sets per channel. Calls run on the
// calling thread (Flutter delivers them on the platform thread).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, GatedSink> activeSinks = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(platformHandlers, channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        put(streamHandlers, channel, handler);
    }

    /** An app-to-Dart call: goes to the handler the Dart side set, else answers notImplemented. */
    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        MethodChannel.Result reply = callback != null ? callback : IGNORED;
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(call, reply);
    }

    // ---- the Dart side ----

    /** Dart's handler for the app's calls on `channel` (e.g. "openThread"); null removes it. */
    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(dartHandlers, channel, handler);
    }

    /**
     * Dart calls `method` on `channel`. Without a platform handler the result gets notImplemented
     * (Flutter's MissingPluginException). The reply may come later, from another task.
     */
    public void callMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /**
     * Dart listens to the event channel `channel`. As in Flutter, a stream already active there is
     * cancelled first, and events sent after a cancel or endOfStream are dropped.
     */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            events.error("error", "No stream handler on " + channel, null);
            return;
        }
        GatedSink previous = activeSinks.remove(channel);
        if (previous != null) {
            previous.open = false;
            handler.onCancel(null);
        }
        GatedSink sink = new GatedSink(events);
        activeSinks.put(channel, sink);
        handler.onListen(arguments, sink);
    }

    /** Dart stops listening to `channel`. */
    public void cancel(String channel, Object arguments) {
        GatedSink sink = activeSinks.remove(channel);
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (sink == null || handler == null) {
            return;
        }
        sink.open = false;
        handler.onCancel(arguments);
    }

    private static <T> void put(Map<String, T> map, String channel, T handler) {
        if (handler == null) {
            map.remove(channel);
        } else {
            map.put(channel, handler);
        }
    }

    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };

    /** Passes events to the Dart side's sink while the stream is open. */
    private static final class GatedSink implements EventChannel.EventSink {
        private final EventChannel.EventSink target;
        volatile boolean open = true;

        GatedSink(EventChannel.EventSink target) {
            this.target = target;
        }

        @Override
        public void success(Object event) {
            if (open) {
                target.success(event);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (open) {
                target.error(errorCode, errorMessage, errorDetails);
            }
        }

        @Override
        public void endOfStream() {
            if (open) {
                open = false;
                target.endOfStream();
            }
        }
    }
}
