/*
 * The test checks that each call BinderProxy forwards reaches an ICustomTabsService.Stub with its
 * arguments intact. The stub is set straight into the proxy's binder field, so whatever the proxy
 * sends is decoded by androidx.browser's stub and ends up in these overrides. Each override
 * records one line in calls, and the test compares the whole list in order. Overrides that record
 * nothing are not called by the test.
 */
package binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BinderProxy's calls, read by androidx.browser's own ICustomTabsService stub. */
@RunWith(RobolectricTestRunner.class)
public class BinderProxyTest {
    /**
     * One entry per call, in call order, compared as a whole at the end of the test.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Reduces a bundle to its "k" value, or to "null", so the test can see whether the bundle
     * arrived.
     */
    private String show(Bundle b) {
        return b == null ? "null" : b.getString("k");
    }

    private final ICustomTabsService.Stub service = new ICustomTabsService.Stub() {
        public boolean warmup(long flags) { calls.add("warmup " + flags); return true; }
        public boolean newSession(ICustomTabsCallback cb) { calls.add("newSession"); return false; }
        public boolean newSessionWithExtras(ICustomTabsCallback cb, Bundle b) { return false; }
        public boolean mayLaunchUrl(ICustomTabsCallback cb, Uri url, Bundle b, List<Bundle> others) {
            // Records the size of the extra list, or "null", so the test can tell an empty list
            // from a missing one.
            calls.add("mayLaunchUrl " + url + " " + show(b) + " " + (others == null ? "null" : others.size()));
            return true;
        }
        public Bundle extraCommand(String name, Bundle b) { return null; }
        public boolean updateVisuals(ICustomTabsCallback cb, Bundle b) { calls.add("updateVisuals " + show(b)); return true; }
        public boolean requestPostMessageChannel(ICustomTabsCallback cb, Uri origin) { calls.add("requestPostMessageChannel " + origin); return true; }
        public boolean requestPostMessageChannelWithExtras(ICustomTabsCallback cb, Uri origin, Bundle b) {
            calls.add("requestPostMessageChannelWithExtras " + origin + " " + show(b));
            return true;
        }
        // Returns -3 so the test can see that a result which is not a boolean comes back
        // unchanged.
        public int postMessage(ICustomTabsCallback cb, String message, Bundle b) { calls.add("postMessage " + message + " " + show(b)); return -3; }
        public boolean validateRelationship(ICustomTabsCallback cb, int relation, Uri origin, Bundle b) {
            calls.add("validateRelationship " + relation + " " + origin + " " + show(b));
            return true;
        }
        public boolean receiveFile(ICustomTabsCallback cb, Uri uri, int purpose, Bundle b) { return false; }
        public boolean isEngagementSignalsApiAvailable(ICustomTabsCallback cb, Bundle b) { calls.add("isEngagementSignalsApiAvailable " + show(b)); return true; }
        public boolean setEngagementSignalsCallback(ICustomTabsCallback cb, IBinder session, Bundle b) {
            // Compares by identity; true shows the same IBinder object reached the service.
            calls.add("setEngagementSignalsCallback " + (session == SESSION) + " " + show(b));
            return true;
        }
    };

    /**
     * A static field, so it is set before the anonymous stub above first uses it.
     */
    private static final Binder SESSION = new Binder();

    @Test
    public void eachCallReachesTheServiceWithItsArguments() throws Exception {
        BinderProxy proxy = new BinderProxy();
        proxy.binder = service;
        Uri uri = Uri.parse("https://example.org/a");
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");

        // warmup takes no flags here, and the service records that 0 arrived.
        assertTrue(proxy.warmup());
        assertFalse(proxy.newSession(null));
        assertTrue(proxy.mayLaunchUrl(null, uri, bundle, Arrays.asList(new Bundle(), new Bundle())));
        // A null bundle and a null list must arrive as null, giving "null null" in the record.
        assertTrue(proxy.mayLaunchUrl(null, uri, null, null));
        assertTrue(proxy.updateVisuals(null, bundle));
        assertTrue(proxy.requestPostMessageChannel(null, uri));
        assertEquals(-3, proxy.postMessage(null, "hello", bundle));
        assertTrue(proxy.validateRelationship(null, 2, uri, bundle));
        assertTrue(proxy.requestPostMessageChannelWithExtras(null, uri, bundle));
        assertTrue(proxy.isEngagementSignalsApiAvailable(null, bundle));
        assertTrue(proxy.setEngagementSignalsCallback(null, SESSION, bundle));
        // Equality on the list also checks that the calls arrive in the order they were made.
        assertEquals(Arrays.asList(
                "warmup 0",
                "newSession",
                "mayLaunchUrl https://example.org/a v 2",
                "mayLaunchUrl https://example.org/a null null",
                "updateVisuals v",
                "requestPostMessageChannel https://example.org/a",
                "postMessage hello v",
                "validateRelationship 2 https://example.org/a v",
                "requestPostMessageChannelWithExtras https://example.org/a v",
                "isEngagementSignalsApiAvailable v",
                "setEngagementSignalsCallback true v"), calls);
    }
}
