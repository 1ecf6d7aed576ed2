/*
 * Tests registration as seen in the cache: the push server list, the shared isChangeKey, and this
 * node's detection set, keyed by the node address. A repeated registration adds nothing, and a
 * detection set left from before is extended rather than replaced. Each unregistration changes the
 * key and removes the address from both the list and the set.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.ai.ipu.push.mgmt.TestCache;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;

public class RegisterTest {

	private static final String DETECT_KEY = "127.0.0.1:8080detectPushServer";

	@Test
	public void registerRefuseDuplicateUnregister() throws Exception {
		TestCache.flush();
		InetSocketAddress left = new InetSocketAddress("127.0.0.1", 19000);
		InetSocketAddress a = new InetSocketAddress("127.0.0.1", 19001);
		InetSocketAddress b = new InetSocketAddress("127.0.0.1", 19002);
		// the detection list this node left in the cache before a restart is kept by the first registration
		TestCache.put(DETECT_KEY, new CopyOnWriteArraySet<InetSocketAddress>(Set.of(left)));

		LoadBalanceManager.registerPushServer(a, 19101, "127.0.0.1", 8080);
		LoadBalanceManager.registerPushServer(b, 19102, "127.0.0.1", 8080);
		LoadBalanceManager.registerPushServer(a, 19101, "127.0.0.1", 8080);
		assertEquals(Set.of("19001", "19002"), TestCache.mqttPorts());
		int keyOfTwo = ((AtomicInteger) TestCache.get("isChangeKey")).get();
		// The key written to the cache equals this node's own key, so this node later sees the
		// cached list as unchanged.
		assertEquals(LoadBalanceManager.getIsChangeKey(), keyOfTwo);
		assertEquals(Set.of(left, a, b), TestCache.get(DETECT_KEY));

		LoadBalanceManager.unregisterPushServer(a);
		assertEquals(Set.of("19002"), TestCache.mqttPorts());
		int keyOfOne = ((AtomicInteger) TestCache.get("isChangeKey")).get();
		assertNotEquals(keyOfTwo, keyOfOne);
		assertEquals(Set.of(left, b), TestCache.get(DETECT_KEY));
		assertEquals(Set.of(left, b), ServerDetectManager.takeDetectAddresses());

		// the last one going changes the key too, so other nodes take the empty list
		LoadBalanceManager.unregisterPushServer(b);
		assertEquals(Set.of(), TestCache.mqttPorts());
		assertNotEquals(keyOfOne, ((AtomicInteger) TestCache.get("isChangeKey")).get());
	}
}
