package com.ai.ipu.push.mgmt.detect;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.Set;

import org.junit.Test;

import com.ai.ipu.push.mgmt.TestCache;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;

import pushserver.PushServerStandIn;

public class HttpDetectionTest {

	@Test
	public void answeringServerKeptSilentOneDropped() throws Exception {
		TestCache.flush();
		PushServerStandIn server = new PushServerStandIn("127.0.0.1", 18851, 18951);
		server.start();
		try {
			LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 18951), 18951, "127.0.0.1", 8080);
			LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 18952), 18952, "127.0.0.1", 8080);
			ServerDetectManager.executeDetectByHttp();
			TestCache.await(() -> !server.getRequests().isEmpty() && !TestCache.mqttPorts().contains("18952"));
			Thread.sleep(500);
			assertEquals(Set.of("18951"), TestCache.mqttPorts());
		} finally {
			server.stop();
		}
	}
}
