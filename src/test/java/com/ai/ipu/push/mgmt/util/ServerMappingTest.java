/*
 * Tests the mapping from a push server address to a name such as inter-1, kept in the cache by
 * default and in ZooKeeper when pushServerRegistry is zk. In the cache case, register, unregister
 * and reset act directly on what getServerMapping returns, and an empty or null argument throws.
 * In the ZooKeeper case, each entry is a node /push/ServerMapping/<address> holding the name,
 * while the local map changes only through addServerMapping.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

import com.ai.ipu.push.mgmt.TestCache;

public class ServerMappingTest {

	@Test
	public void mappingInCache() throws Exception {
		TestCache.flush();
		LoadBalanceManager.registerPushServerRouter("10.0.0.1", "inter-1");
		LoadBalanceManager.registerPushServerRouter("10.0.0.2", "inter-2");
		assertEquals(Map.of("10.0.0.1", "inter-1", "10.0.0.2", "inter-2"), LoadBalanceManager.getServerMapping());
		LoadBalanceManager.unregisterPushServerRouter("10.0.0.1", "inter-1");
		assertEquals(Map.of("10.0.0.2", "inter-2"), LoadBalanceManager.getServerMapping());
		LoadBalanceManager.resetServerMapping();
		assertTrue(LoadBalanceManager.getServerMapping().isEmpty());
	}

	@Test
	public void emptyAddressRefused() {
		assertThrows(Exception.class, () -> LoadBalanceManager.registerPushServerRouter("", "inter-1"));
		assertThrows(Exception.class, () -> LoadBalanceManager.registerPushServerRouter("10.0.0.1", null));
		assertThrows(Exception.class, () -> LoadBalanceManager.unregisterPushServerRouter(null, "inter-1"));
	}

	@Test
	public void mappingInZooKeeper() throws Exception {
		// An in-process ZooKeeper from Curator's test kit, with a separate client that reads what
		// the module writes.
		try (TestingServer zk = new TestingServer();
				CuratorFramework reader = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100))) {
			reader.start();
			System.setProperty("zk.push", zk.getConnectString());
			System.setProperty("pushServerRegistry", "zk");
			LoadBalanceManager.registerPushServerRouter("10.0.0.1", "inter-1");
			LoadBalanceManager.registerPushServerRouter("10.0.0.2", "inter-2");
			assertEquals("inter-1", new String(reader.getData().forPath("/push/ServerMapping/10.0.0.1")));
			LoadBalanceManager.unregisterPushServerRouter("10.0.0.2", "inter-2");
			assertNull(reader.checkExists().forPath("/push/ServerMapping/10.0.0.2"));

			// the local map is what the caller's watch on ZooKeeper adds
			LoadBalanceManager.addServerMapping("10.0.0.1", "inter-1");
			assertEquals(Map.of("10.0.0.1", "inter-1"), LoadBalanceManager.getServerMapping());
			LoadBalanceManager.resetServerMapping();
			// reset also deletes the remaining ZooKeeper nodes, not just the local map.
			assertNull(reader.checkExists().forPath("/push/ServerMapping/10.0.0.1"));
		} finally {
			// Clearing the registry lets later tests use the cache again.
			System.clearProperty("pushServerRegistry");
		}
	}
}
