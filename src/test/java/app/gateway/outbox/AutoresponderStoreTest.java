/*
 * Exercises DeviceGateway's autoresponder rules on plain inputs. checkSendPolicy decides from the
 * sender text, the times and the limits passed in whether a reply may go out. The store functions
 * keep hashed sender keys and recent reply times in the "elrolio_autoresponder" preferences,
 * pruning old entries each time a reply is recorded. Robolectric supplies the shared preferences.
 */
package app.gateway.outbox;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeviceGateway's autoresponder policy and store, called as their comments say. */
@RunWith(RobolectricTestRunner.class)
public class AutoresponderStoreTest {
    private static final long HOUR = 3_600_000L;

    @Test
    public void policyChecksNotAPhoneNumberThenCooldownThenHourlyCap() {
        // Ten hours in, so that now minus an hour stays positive.
        long now = 10 * HOUR;
        String phone = "+1 (555) 010-2030";
        // Two replies inside the last hour: one second ago and one millisecond short of an hour
        // ago.
        ArrayList<Long> full = new ArrayList<>(Arrays.asList(now - 1000, now - HOUR + 1));
        // The sender check runs first: a word is refused even though the cooldown and cap would
        // block too.
        assertEquals(SendDecision.NOT_A_PHONE_NUMBER, DeviceGateway.checkSendPolicy("BANK", now, now, full, 60_000, 1));
        assertEquals(SendDecision.NOT_A_PHONE_NUMBER, DeviceGateway.checkSendPolicy("555-0123#", now, null, full, 0, 0));
        // Six digits are refused while seven pass at 572, so the digit floor lies between them.
        assertEquals(SendDecision.NOT_A_PHONE_NUMBER, DeviceGateway.checkSendPolicy("123456", now, null, full, 0, 0));
        assertEquals(SendDecision.NOT_A_PHONE_NUMBER, DeviceGateway.checkSendPolicy("  ", now, null, full, 0, 0));
        // Last reply 59 999 ms ago with a 60 000 ms cooldown is 1 ms short, so COOLDOWN comes
        // before the exceeded cap.
        assertEquals(SendDecision.COOLDOWN, DeviceGateway.checkSendPolicy(phone, now, now - 59_999, full, 60_000, 1));
        // At exactly 60 000 ms the cooldown is over; two replies against a cap of 2 reach it, so a
        // count equal to the cap blocks.
        assertEquals(SendDecision.HOURLY_CAP, DeviceGateway.checkSendPolicy(phone, now, now - 60_000, full, 60_000, 2));
        // Sends an hour old or later than now do not count; a cap or cooldown of 0 is off.
        ArrayList<Long> outside = new ArrayList<>(Arrays.asList(now - HOUR, now + 1));
        assertEquals(SendDecision.ALLOW, DeviceGateway.checkSendPolicy(phone, now, now - 60_000, outside, 60_000, 1));
        // Both limits at 0 are off, and surrounding spaces are trimmed before the digits are
        // counted.
        assertEquals(SendDecision.ALLOW, DeviceGateway.checkSendPolicy(" 1234567 ", now, now, full, 0, 0));
    }

    @Test
    public void storeKeysSendersByHashAndPrunesByRetentionAndTheLastHour() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("447946095812".getBytes(StandardCharsets.UTF_8));
        // The key is the first 12 bytes of SHA-256 over the digits, as 24 zero-padded hex
        // characters; "+", spaces and a leading "00" all reduce to the same digits.
        String expected = String.format("%024x", new BigInteger(1, Arrays.copyOf(digest, 12)));
        assertEquals(expected, DeviceGateway.hashSenderKey("+44 7946 095812"));
        assertEquals(expected, DeviceGateway.hashSenderKey("00447946095812"));

        Context ctx = RuntimeEnvironment.getApplication();
        // Corrupt JSON for the senders and a non-number in the recent list; loading gives an empty
        // object, and "x" reads as 0.
        ctx.getSharedPreferences("elrolio_autoresponder", 0).edit().putString("senders", "{oops").putString("recent", "[\"x\", 5]").commit();
        assertEquals(0, DeviceGateway.loadSenders(ctx).length());
        assertEquals(Arrays.asList(0L, 5L), DeviceGateway.loadRecentAutoresponses(ctx));

        long t0 = 10 * HOUR;
        // Retention 2 h; the 0 and 5 loaded above fall out here.
        DeviceGateway.recordAutoresponse(ctx, "+15550100", t0, 2 * HOUR);
        DeviceGateway.recordAutoresponse(ctx, "+15550101", t0 + HOUR, 2 * HOUR);
        // Recording at t0+1h drops the reply at t0, which is exactly an hour old, so the hour
        // window excludes its edge.
        assertEquals(Collections.singletonList(t0 + HOUR), DeviceGateway.loadRecentAutoresponses(ctx));
        // At t0+3h-1, the t0 sender is 3h-1 old and pruned, while the t0+1h sender is 2h-1 old and
        // kept.
        DeviceGateway.recordAutoresponse(ctx, "+15550102", t0 + 3 * HOUR - 1, 2 * HOUR);
        JSONObject senders = DeviceGateway.loadSenders(ctx);
        assertEquals(2, senders.length());
        assertEquals(t0 + HOUR, senders.getLong(DeviceGateway.hashSenderKey("+15550101")));
        assertEquals(t0 + 3 * HOUR - 1, senders.getLong(DeviceGateway.hashSenderKey("+15550102")));
        List<?> recent = DeviceGateway.loadRecentAutoresponses(ctx);
        // t0+1h is over an hour old at this point, so only the newest reply stays in the recent
        // list.
        assertEquals(Collections.singletonList(t0 + 3 * HOUR - 1), recent);
    }
}
