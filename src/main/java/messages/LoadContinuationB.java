package messages;

import k4.c_2;

public final class LoadContinuationB extends c_2 {
    public Object value;
    public final MessagesChannel owner;
    public int labelBits;
    public v3.l_2 currentState;
    public v3.l_2 flowResult;

    public LoadContinuationB(MessagesChannel messagesChannel, c_2 continuationImpl) {
        super(continuationImpl);
        this.owner = messagesChannel;
    }

    @Override
    public final Object n(Object obj) {
        this.value = obj;
        // Stores the result and sets the sign bit of labelBits, then re-enters query with this
        // continuation and null arguments.
        this.labelBits |= Integer.MIN_VALUE;
        return MessagesChannel.query(this.owner, null, null, this);
    }
}
