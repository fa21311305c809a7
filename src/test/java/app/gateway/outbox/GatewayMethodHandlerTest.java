package app.gateway.outbox;

import static org.junit.Assert.assertEquals;

import app.elrolio.testing.AppHarness;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayMethodHandlerTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.start(null);
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void gatewayConfigIsClampedStoredAndReadBack() {
        Map<String, Object> args = new HashMap<>();
        args.put("sendIntervalMs", 100);
        args.put("sendBurst", 40);
        args.put("respectSystemLimit", false);
        Map<?, ?> set = (Map<?, ?>) app.call("sms_flow/sms", "setGatewayConfig", args).value;
        assertEquals(250L, set.get("sendIntervalMs"));
        assertEquals(30, set.get("sendBurst"));
        Map<?, ?> read = (Map<?, ?>) app.call("sms_flow/sms", "getGatewayConfig", null).value;
        assertEquals(set, read);
        assertEquals(false, read.get("respectSystemLimit"));
    }
}
