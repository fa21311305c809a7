// Stand-in for the Flutter embedding's io.flutter.plugin.common.BasicMessageChannel (outside code,
// not part of this project): only the member the project uses, the Reply interface.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    /** Receives the reply to a message sent on the channel. */
    public interface Reply<T> {
        void reply(T reply);
    }
}
