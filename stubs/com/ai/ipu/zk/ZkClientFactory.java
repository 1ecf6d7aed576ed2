package com.ai.ipu.zk;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.zk.util.OperType;

/**
 * Stand-in for the framework's ZooKeeper client factory (outside code): each named client is a
 * Curator client of the ZooKeeper under the setting "zk.&lt;name&gt;". A value of a kind lives in
 * the node /&lt;name&gt;/&lt;kind&gt;/&lt;key&gt;.
 */
public class ZkClientFactory {

	private static final Map<String, IZkClient> clients = new ConcurrentHashMap<String, IZkClient>();

	public static IZkClient getZkClient(final String name) {
		return clients.computeIfAbsent(name, n -> {
			final CuratorFramework curator = CuratorFrameworkFactory.newClient(
					MobileConfig.getValue("zk." + n), new ExponentialBackoffRetry(1000, 3));
			curator.start();
			return new IZkClient() {

				public void setValue(OperType type, String key, String value) throws Exception {
					curator.create().orSetData().creatingParentsIfNeeded()
							.forPath(path(type, key), value.getBytes(StandardCharsets.UTF_8));
				}

				public void delete(OperType type, String key) throws Exception {
					curator.delete().quietly().forPath(path(type, key));
				}

				private String path(OperType type, String key) {
					return "/" + n + "/" + type.name() + "/" + key;
				}
			};
		});
	}
}
