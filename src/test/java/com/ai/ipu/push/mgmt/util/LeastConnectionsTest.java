/*
 * Tests least-connections assignment, which reads each server's client count and maximum from the
 * cache under host:port:clientNum and host:port:maxClientNum. The first test checks the over-limit
 * callback and the isOverLimit exclusion. The second checks that counts are read at assignment
 * time after a list is taken from another node. Settings are JVM system properties, so they
 * persist from one test to the next.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.ipu.push.mgmt.TestCache;

public class LeastConnectionsTest {

	@BeforeClass
	public static void leastConnections() {
		System.setProperty("loadBalanceType", "LeastConnections");
		System.setProperty("idempotentSeconds", "60");
	}

	@Test
	public void fewerClientsFirstAndFullServerLeftOut() throws Exception {
		TestCache.flush();
		InetSocketAddress a = new InetSocketAddress("127.0.0.1", 19001);
		InetSocketAddress b = new InetSocketAddress("127.0.0.1", 19002);
		TestCache.put("127.0.0.1:19001:clientNum", 50);
		TestCache.put("127.0.0.1:19001:maxClientNum", "300");
		TestCache.put("127.0.0.1:19002:clientNum", 10);
		TestCache.put("127.0.0.1:19002:maxClientNum", "10");
		LoadBalanceManager.registerPushServer(a, 19101, "127.0.0.1", 8080);
		LoadBalanceManager.registerPushServer(b, 19102, "127.0.0.1", 8080);
		final List<String> told = new ArrayList<String>();
		LoadBalanceManager.setIpuOverLimitCallBack(
				(address, clientNum, maxClientNum) -> told.add(address + " " + clientNum + "/" + maxClientNum));

		// b has fewer clients; it is at its maximum, which the callback hears of
		assertEquals(b, LoadBalanceManager.getPushAddress("c1"));
		assertEquals(List.of(b + " 10/10"), told);

		// with isOverLimit the full server is left out, also for a client that was kept on it
		System.setProperty("isOverLimit", "true");
		assertEquals(a, LoadBalanceManager.getPushAddress("c2"));
		assertEquals(a, LoadBalanceManager.getPushAddress("c1"));
	}

	@Test
	public void countsReadAgainAfterTakingAnotherNodesList() throws Exception {
		TestCache.flush();
		// Otherwise the isOverLimit set by the other test would still hold, since system
		// properties last for the whole JVM.
		System.clearProperty("isOverLimit");
		InetSocketAddress a = new InetSocketAddress("127.0.0.1", 19011);
		InetSocketAddress b = new InetSocketAddress("127.0.0.1", 19012);
		// another node registered a; this node takes its list, then registers b
		Map<String, String> server = new HashMap<String, String>(Map.of("host", "127.0.0.1", "mqttPort", "19011"));
		TestCache.put("memPushServerKey", new CopyOnWriteArrayList<Map<String, String>>(List.of(server)));
		// A key one above this node's key differs from it, so this node takes memPushServerKey as
		// its list.
		TestCache.put("isChangeKey", new AtomicInteger(LoadBalanceManager.getIsChangeKey() + 1));
		assertEquals(a, LoadBalanceManager.getPushAddress("d1"));
		TestCache.put("127.0.0.1:19012:clientNum", 50);
		LoadBalanceManager.registerPushServer(b, 19112, "127.0.0.1", 8080);

		TestCache.put("127.0.0.1:19011:clientNum", 60);
		TestCache.put("127.0.0.1:19012:clientNum", 0);
		// Had the counts from before the change been kept, a would still have fewer clients than
		// b's 50; b wins only because 60 and 0 are read now.
		assertEquals(b, LoadBalanceManager.getPushAddress("d2"));
	}
}
