// Stand-in for the Flutter embedding's io.flutter.embedding.engine.systemchannels.KeyEventChannel
// (outside code, not part of this project): only the member the project uses, the
// EventResponseHandler interface.
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    /** Told whether the framework handled a key event. */
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
