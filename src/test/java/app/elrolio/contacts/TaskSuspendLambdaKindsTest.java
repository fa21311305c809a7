package app.elrolio.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import actor.MessageActor;
import androidx.datastore.core.AtomicInt;
import androidx.room.TransactionElement;
import constraints.ConstraintController;
import constraints.ConstraintTracker;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TaskSuspendLambda's kept library kinds, run as coroutines. */
@RunWith(RobolectricTestRunner.class)
public class TaskSuspendLambdaKindsTest {
    private static final Continuation<Object> CALLER = new Continuation<Object>() {
        public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        public void resumeWith(Object result) { }
    };

    @Test
    @SuppressWarnings("unchecked")
    public void flowTransactionRefAndActorKinds() throws Exception {
        List<Object> seen = new ArrayList<>();
        new TaskSuspendLambda(FlowKt.flowOf(1, 2), (collect.CollectTarget) (v, c) -> seen.add(v), 0).invoke(null, CALLER);
        assertEquals(List.of(1, 2), seen);

        Function1<Object, Object> body = c -> "ran";
        TaskSuspendLambda inTransaction = new TaskSuspendLambda(body, 1);
        assertThrows(IllegalStateException.class, () -> inTransaction.invoke(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), CALLER));
        assertEquals("ran", inTransaction.invoke(CoroutineScopeKt.CoroutineScope(new TransactionElement(Dispatchers.getIO())), CALLER));

        // Kind 7 reads the ref's element when it runs.
        Ref.ObjectRef<String> ref = new Ref.ObjectRef<>();
        TaskSuspendLambda fromRef = new TaskSuspendLambda((Function2<Object, Object, Object>) (v, c) -> "got " + v, ref, 7);
        ref.element = "late";
        assertEquals("got late", fromRef.invoke(null, CALLER));

        // Kind 12 takes one queued message per pending count and stops when the count reaches zero.
        Channel<Object> queue = ChannelKt.Channel(Channel.UNLIMITED, BufferOverflow.SUSPEND, null);
        for (String m : new String[] {"a", "b", "c"}) queue.send(m, CALLER);
        seen.clear();
        TaskSuspendLambda consumer = new TaskSuspendLambda((FlowCollector<Object>) (v, c) -> seen.add(v), 5);
        Object scope = CoroutineScopeKt.CoroutineScope(EmptyCoroutineContext.INSTANCE);
        new TaskSuspendLambda(new MessageActor(new AtomicInt(2), scope, consumer, queue), 12).invoke(null, CALLER);
        assertEquals(List.of("a", "b"), seen);
        assertThrows(IllegalStateException.class,
                () -> new TaskSuspendLambda(new MessageActor(new AtomicInt(0), scope, consumer, queue), 12).invoke(null, CALLER));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void constraintKindTracksWhileCollectedAndSendsTheCurrentState() throws Exception {
        int[] started = {0};
        ConstraintTracker tracker = new ConstraintTracker() {
            public Object readSystemState() { return "charging"; }
            public void startTracking() { started[0]++; }
        };
        Flow<Object> states = FlowKt.channelFlow((Function2) new TaskSuspendLambda(new ConstraintController(tracker), 13));
        Object first = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> FlowKt.first(states, (Continuation) c));
        assertEquals("charging", first);
        assertEquals(1, started[0]);
        // The flow's end unregisters the listener.
        assertEquals(0, tracker.getListeners().size());
    }
}
