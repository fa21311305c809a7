/*
 * Robolectric tests that start MainActivity through AppHarness and record each openThread call on
 * sms_flow/messages in opened. The first test checks that a launch intent waits in
 * getPendingOpenThread until a Dart handler exists, is sent on the next channel call, and that a
 * later notification intent goes straight through. The second checks which intent forms produce a
 * call, with which recipients and body.
 */
package app.elrolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import app.elrolio.testing.AppHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Intents reach the Dart side as "openThread" on sms_flow/messages, or wait until it listens. */
@RunWith(RobolectricTestRunner.class)
public class OpenThreadIntentTest {
    private AppHarness app;
    /**
     * One argument map per openThread call, in arrival order; other methods on the channel are
     * answered but not recorded.
     */
    private final List<Map<?, ?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private void dartListens() {
        // Every method gets a null success, so the app side never sees an error once this handler
        // is set.
        app.dart().setDartMethodCallHandler("sms_flow/messages", (call, result) -> {
            if (call.method.equals("openThread")) opened.add((Map<?, ?>) call.arguments);
            result.success(null);
        });
    }

    /**
     * Hands the intent to the running activity, then gives main-looper and background work ten
     * idle passes of 20 ms each, about 200 ms in all, to reach the handler.
     */
    private void deliver(Intent intent) throws InterruptedException {
        app.controller.newIntent(intent);
        for (int i = 0; i < 10; i++) {
            AppHarness.idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void startIntentIsKeptUntilDartListensThenNotificationOpensThread() throws Exception {
        app.holdSmsRole();
        MainActivity activity = app.start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100,%2B15550101?body=Hi%20there")));
        // Nobody listens yet: the Dart side answers notImplemented and the payload is kept.
        AppHarness.await(() -> activity.getPendingOpenThread() != null);
        assertEquals(0, opened.size());
        dartListens();
        // Any channel call from Dart signals that it now listens; the kept payload goes out during
        // this call, so opened holds it when the call returns.
        app.call("sms_flow/messages", "getPermissionState", null);
        assertEquals(1, opened.size());
        assertNull(activity.getPendingOpenThread());
        Map<?, ?> open = opened.get(0);
        // The expected id comes from the provider for the same two-address set, so the test does
        // not hard-code it.
        long threadId = Telephony.Threads.getOrCreateThreadId(app.context, new HashSet<>(Arrays.asList("+15550100", "+15550101")));
        assertEquals(threadId, open.get("threadId"));
        assertEquals("+15550100", open.get("sender"));
        assertEquals(Arrays.asList("+15550100", "+15550101"), open.get("recipients"));
        assertEquals("Hi there", open.get("body"));

        // A notification intent carries only threadId and sender, so its payload map has exactly
        // those two keys.
        deliver(new Intent("OPEN_THREAD").putExtra("threadId", 7L).putExtra("sender", "+15550102"));
        assertEquals(Map.of("threadId", 7L, "sender", "+15550102"), opened.get(1));
    }

    @Test
    public void intentFormsGiveRecipientsAndBodyAndThoseWithoutSendNothing() throws Exception {
        app.start(null);
        dartListens();
        // Without the SMS role and permissions the thread id is -1; the body comes from the extras.
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+15550100;+15550101?body=uri")).putExtra("sms_body", "extra"));
        deliver(new Intent(Intent.ACTION_SEND, Uri.parse("mms:+15550102")).putExtra(Intent.EXTRA_TEXT, "shared"));
        // A SEND with text but no recipient URI produces no call.
        deliver(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no recipients"));
        // An smsto: URI without an address produces no call either.
        deliver(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
        // OPEN_THREAD without a threadId extra is dropped too, which is why only two of the five
        // deliveries reach opened.
        deliver(new Intent("OPEN_THREAD").putExtra("sender", "+15550100"));
        assertEquals(2, opened.size());
        assertEquals(-1L, opened.get(0).get("threadId"));
        assertEquals(Arrays.asList("+15550100", "+15550101"), opened.get(0).get("recipients"));
        // The sms_body extra wins over the body in the URI query.
        assertEquals("extra", opened.get(0).get("body"));
        assertEquals(Arrays.asList("+15550102"), opened.get(1).get("recipients"));
        assertEquals("shared", opened.get(1).get("body"));
    }
}
