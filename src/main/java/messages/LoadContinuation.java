/*
 * Holds the suspended state of MessagesChannel.load between resumptions: the resumed value, the
 * label bits and the saved channel call and result objects. invokeSuspend stores the resume value,
 * sets the sign bit of labelBits and calls load again with this continuation.
 */
package messages;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadContinuation extends ContinuationImpl {
    public Object value;
    public final MessagesChannel owner;
    public int labelBits;
    public MethodChannel.Result nextState;
    public MethodChannel.Result currentState;
    public MethodCall flowResult;

    public LoadContinuation(MessagesChannel messagesChannel, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.owner = messagesChannel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.labelBits |= Integer.MIN_VALUE;
        return MessagesChannel.load(this.owner, null, null, this);
    }
}
