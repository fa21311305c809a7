/*
 * The test checks that ExtrasCopy takes a copy of the entries at construction time. Later changes
 * to the source, whether a new value for a key or a new key, must not show up in the copy.
 */
package extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ExtrasCopy keeps its own copy of the entries it was built from. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasCopyTest {
    @Test
    public void copiesTheEntriesAndKeepsThemApart() {
        // Anonymous subclasses give two separate key objects for lookup.
        CreationExtras.Key<String> name = new CreationExtras.Key<String>() { };
        CreationExtras.Key<Integer> count = new CreationExtras.Key<Integer>() { };
        MutableCreationExtras initial = new MutableCreationExtras();
        initial.set(name, "a");
        ExtrasCopy copy = new ExtrasCopy(initial);
        // Changed after the copy is made; the copy must still return "a".
        initial.set(name, "b");
        initial.set(count, 2);
        assertEquals("a", copy.get(name));
        // A key added to the source afterwards is absent from the copy, so get returns null.
        assertNull(copy.get(count));
    }
}
