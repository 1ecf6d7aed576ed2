package com.ai.ipu.push.mgmt;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.config.MobileConfig;

import redis.clients.jedis.Jedis;

/**
 * Test helper: the cache pushServer_route as push servers and other management nodes see it, and
 * a wait for what the detection threads do.
 */
public class TestCache {

	public static void flush() throws Exception {
		try (Jedis jedis = new Jedis(URI.create(MobileConfig.getValue("cache.pushServer_route")))) {
			jedis.flushDB();
		}
	}

	public static Object get(String key) throws Exception {
		ICache cache = CacheFactory.getCache("pushServer_route");
		try {
			return cache.get(key);
		} finally {
			cache.close();
		}
	}

	public static void put(String key, Object value) throws Exception {
		ICache cache = CacheFactory.getCache("pushServer_route");
		try {
			cache.put(key, value);
		} finally {
			cache.close();
		}
	}

	/**
	 * The MQTT ports of the push server list in the cache.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> mqttPorts() throws Exception {
		return ((List<Map<String, String>>) get("memPushServerKey")).stream()
				.map(server -> server.get("mqttPort")).collect(Collectors.toSet());
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
