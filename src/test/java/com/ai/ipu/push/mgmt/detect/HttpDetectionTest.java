/*
 * Tests HTTP detection first on a list this node finds only in the cache, then on a server
 * registered through LoadBalanceManager. An address the running server answers on stays in the
 * list, and silent ones are dropped.
 */
package com.ai.ipu.push.mgmt.detect;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.Test;

import com.ai.ipu.push.mgmt.TestCache;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;

import pushserver.PushServerStandIn;

public class HttpDetectionTest {

	private static Map<String, String> server(int mqttPort) {
		return new HashMap<String, String>(Map.of("host", "127.0.0.1", "mqttPort", String.valueOf(mqttPort)));
	}

	@Test
	public void answeringServerKeptSilentOneDropped() throws Exception {
		TestCache.flush();
		PushServerStandIn server = new PushServerStandIn("127.0.0.1", 18851, 18951);
		server.start();
		try {
			// a node that starts with its detection list only in the cache probes that list
			TestCache.put("memPushServerKey", new CopyOnWriteArrayList<Map<String, String>>(List.of(server(18951), server(18953))));
			// The key is the node address given at registration followed by detectPushServer, the
			// same key RegisterTest reads.
			TestCache.put("127.0.0.1:8080detectPushServer", new CopyOnWriteArraySet<InetSocketAddress>(
					Set.of(new InetSocketAddress("127.0.0.1", 18951), new InetSocketAddress("127.0.0.1", 18953))));
			ServerDetectManager.executeDetectByHttp();
			TestCache.await(() -> Set.of("18951").equals(TestCache.mqttPorts()));

			LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 18952), 18952, "127.0.0.1", 8080);
			ServerDetectManager.executeDetectByHttp();
			TestCache.await(() -> !server.getRequests().isEmpty() && !TestCache.mqttPorts().contains("18952"));
			// The extra pause lets any late probe result land, so the final check would catch
			// 18951 being dropped after all.
			Thread.sleep(500);
			assertEquals(Set.of("18951"), TestCache.mqttPorts());
		} finally {
			server.stop();
		}
	}
}
