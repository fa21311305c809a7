/*
 * Exercises three separate helpers in one Robolectric test: InputCallbacks both as a view-class
 * matcher and as an adapter from JSON key-event replies to a boolean handler, FocusChecker on a
 * plain TextView, and TraceUtil.shorten's length cap.
 */
package input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The kept input fragments (view matching, key event replies, trace names). */
@RunWith(RobolectricTestRunner.class)
public class InputCallbacksTest {

    @Test
    public void viewMatchingKeyRepliesAndTraceNames() throws Exception {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        // The matcher accepts the view when any listed class matches it, so a list holding
        // TextView passes, while Button alone or an empty array rejects it.
        assertTrue(new InputCallbacks(new Class[] {Button.class, TextView.class}).run(text));
        assertFalse(new InputCallbacks(new Class[] {Button.class}).run(text));
        assertFalse(new InputCallbacks(new Class[0]).run(text));
        assertFalse(new FocusChecker().run(text));

        List<Boolean> responses = new ArrayList<>();
        // The inner InputCallbacks wraps a handler that appends each boolean to responses, and the
        // outer one turns JSON replies into those booleans.
        InputCallbacks reply = new InputCallbacks(new InputCallbacks((KeyEventChannel.EventResponseHandler) responses::add));
        // A reply without a handled key and a null reply both count as not handled, giving true,
        // false, false.
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(new JSONObject("{}"));
        reply.reply(null);
        assertEquals(List.of(true, false, false), responses);

        // Names of 123 characters pass through unchanged, while 126 are cut to the first 124 plus
        // an ellipsis.
        String name = "x".repeat(124);
        assertEquals(name.substring(1), TraceUtil.shorten(name.substring(1)));
        assertEquals(name + "...", TraceUtil.shorten(name + "yz"));
    }
}
