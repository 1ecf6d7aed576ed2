/*
 * Tests how the local push server list follows the shared one. A list another node put in the
 * cache is taken only when the cached isChangeKey differs from this node's key. The key does not
 * depend on list order. With the ZooKeeper registry, the list changes through the ZK add and
 * remove calls instead.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.ai.ipu.push.mgmt.TestCache;

public class PushServerListTest {

	/**
	 * httpPort is mqttPort plus 100, so 19001 gets 19101, the pairing the other tests register
	 * with.
	 */
	private static Map<String, String> server(int mqttPort) {
		Map<String, String> server = new HashMap<String, String>();
		server.put("host", "127.0.0.1");
		server.put("mqttPort", String.valueOf(mqttPort));
		server.put("httpPort", String.valueOf(mqttPort + 100));
		return server;
	}

	@Test
	public void otherNodesChangeReachesTheList() throws Exception {
		TestCache.flush();
		TestCache.put("memPushServerKey", new CopyOnWriteArrayList<Map<String, String>>(List.of(server(19001))));
		TestCache.put("isChangeKey", new AtomicInteger(LoadBalanceManager.getIsChangeKey() + 1));
		List<Map<String, String>> list = LoadBalanceManager.takePushServerList();
		assertEquals(1, list.size());
		assertEquals("19001", list.get(0).get("mqttPort"));
		// Taken entries gain balanceClientNum, starting at "0".
		assertEquals("0", list.get(0).get("balanceClientNum"));

		// an unchanged key leaves the local list as it is
		TestCache.put("memPushServerKey", new CopyOnWriteArrayList<Map<String, String>>(List.of(server(19002))));
		// Setting the key equal to this node's key makes the new cached list look unchanged.
		TestCache.put("isChangeKey", new AtomicInteger(LoadBalanceManager.getIsChangeKey()));
		assertEquals("19001", LoadBalanceManager.takePushServerList().get(0).get("mqttPort"));
	}

	@Test
	public void sameServersInAnotherOrderGiveTheSameKey() {
		LoadBalanceManager.setPushServerList(new CopyOnWriteArrayList<Map<String, String>>(List.of(server(19001), server(19002))));
		int key = LoadBalanceManager.getIsChangeKey();
		LoadBalanceManager.setPushServerList(new CopyOnWriteArrayList<Map<String, String>>(List.of(server(19002), server(19001))));
		assertEquals(key, LoadBalanceManager.getIsChangeKey());
	}

	@Test
	public void zooKeeperFedList() throws Exception {
		TestCache.flush();
		System.setProperty("pushServerRegistry", "zk");
		try {
			Map<String, String> a = server(19001);
			LoadBalanceManager.setPushServerList(new CopyOnWriteArrayList<Map<String, String>>(List.of(a)));
			LoadBalanceManager.addPushServerListWithZK(List.of(server(19002)));
			Set<InetSocketAddress> assigned = new HashSet<InetSocketAddress>();
			assigned.add(LoadBalanceManager.getPushAddress("z1"));
			assigned.add(LoadBalanceManager.getPushAddress("z2"));
			InetSocketAddress b = new InetSocketAddress("127.0.0.1", 19002);
			// Two picks give both servers, so the one added through addPushServerListWithZK is in
			// use.
			assertEquals(Set.of(new InetSocketAddress("127.0.0.1", 19001), b), assigned);

			LoadBalanceManager.removePushServerListWithZK(List.of(a));
			// Once a is removed through removePushServerListWithZK, only b is left to give out.
			assertEquals(b, LoadBalanceManager.getPushAddress("z3"));
			assertEquals(b, LoadBalanceManager.getPushAddress("z4"));
		} finally {
			System.clearProperty("pushServerRegistry");
		}
	}
}
