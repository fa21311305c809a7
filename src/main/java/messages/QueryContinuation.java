/*
 * Holds the suspended state of MessagesChannel.query between resumptions: the resumed value, the
 * label bits and the saved result objects. invokeSuspend records the resume value, sets the sign
 * bit of labelBits and calls query again with this continuation.
 */
package messages;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class QueryContinuation extends ContinuationImpl {
    public Object value;
    public final MessagesChannel owner;
    public int labelBits;
    public MethodChannel.Result currentState;
    public MethodChannel.Result flowResult;

    public QueryContinuation(MessagesChannel messagesChannel, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.owner = messagesChannel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.labelBits |= Integer.MIN_VALUE;
        return MessagesChannel.query(this.owner, null, null, this);
    }
}
