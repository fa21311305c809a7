package app.elrolio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.datastore.core.Data;
import androidx.datastore.core.UnInitialized;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BridgeInvoker's kept library kinds 0, 1 and 3. */
@RunWith(RobolectricTestRunner.class)
public class BridgeInvokerKindsTest {
    private static final Continuation<Object> CALLER = new Continuation<Object>() {
        public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        public void resumeWith(Object result) { }
    };

    @Test
    public void preferenceRemovalBlockingRunAndVersionCheck() {
        Preferences.Key<String> a = PreferencesKeys.stringKey("a");
        Preferences.Key<String> b = PreferencesKeys.stringKey("b");
        MutablePreferences prefs = PreferencesFactory.createMutable(a.to("1"), b.to("2"));
        new BridgeInvoker(List.of("a"), null, 0).invoke(prefs, CALLER);
        assertEquals(List.of("b"), List.copyOf(prefs.asMap().keySet()).stream().map(Preferences.Key::getName).toList());
        new BridgeInvoker(null, null, 0).invoke(prefs, CALLER);
        assertTrue(prefs.asMap().isEmpty());

        // Kind 1 blocks the caller until the block ends and rethrows its failure; it needs an interceptor.
        Function2<Object, Object, Object> block = (scope, c) -> "done";
        assertEquals("done", new BridgeInvoker(block, (Continuation<Object>) null).invoke(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), CALLER));
        Function2<Object, Object, Object> failing = (scope, c) -> { throw new IllegalStateException("boom"); };
        assertThrows(IllegalStateException.class,
                () -> new BridgeInvoker(failing, (Continuation<Object>) null).invoke(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), CALLER));
        assertThrows(NullPointerException.class,
                () -> new BridgeInvoker(block, (Continuation<Object>) null).invoke(CoroutineScopeKt.CoroutineScope(EmptyCoroutineContext.INSTANCE), CALLER));

        Data<String> current = new Data<>("x", 0, 2);
        assertTrue((Boolean) new BridgeInvoker(current, null, 3).invoke(new Data<>("y", 0, 2), CALLER));
        assertFalse((Boolean) new BridgeInvoker(current, null, 3).invoke(new Data<>("y", 0, 3), CALLER));
        assertFalse((Boolean) new BridgeInvoker(current, null, 3).invoke(UnInitialized.INSTANCE, CALLER));
    }
}
