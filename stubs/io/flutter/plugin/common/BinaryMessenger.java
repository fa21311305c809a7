// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (outside code, not
// part of this project). The real messenger moves encoded bytes between the platform and Dart;
// this one has no codec: the channels register their handlers under the channel name, and calls
// travel as MethodCall objects. DartExecutor is the only implementation.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, removes) the platform handler of the method channel `channel`. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sets (or, with null, removes) the platform stream handler of the event channel `channel`. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Sends a platform-to-Dart call on `channel`; `callback` (may be null) gets the Dart reply. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);
}
