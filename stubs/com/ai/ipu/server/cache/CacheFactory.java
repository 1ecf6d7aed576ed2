package com.ai.ipu.server.cache;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.config.MobileConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Stand-in for the framework's cache factory (outside code): each named cache is a Redis server,
 * found under the setting "cache.&lt;name&gt;" (a redis:// URI). Values are stored Java-serialized.
 */
public class CacheFactory {

	private static final Map<String, JedisPool> pools = new ConcurrentHashMap<String, JedisPool>();

	/**
	 * A cache on a pooled connection; close() hands the connection back.
	 */
	public static ICache getCache(String name) throws Exception {
		JedisPool pool = pools.computeIfAbsent(name,
				n -> new JedisPool(URI.create(MobileConfig.getValue("cache." + n))));
		return new RedisCache(pool.getResource());
	}

	private static class RedisCache implements ICache {

		private final Jedis jedis;

		RedisCache(Jedis jedis) {
			this.jedis = jedis;
		}

		public boolean keyExists(String key) {
			return jedis.exists(key);
		}

		public Object get(String key) throws Exception {
			byte[] value = jedis.get(key.getBytes(StandardCharsets.UTF_8));
			if (value == null) {
				return null;
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value))) {
				return in.readObject();
			}
		}

		public void put(String key, Object value) throws Exception {
			jedis.set(key.getBytes(StandardCharsets.UTF_8), serialize(value));
		}

		public void put(String key, Object value, int seconds) throws Exception {
			jedis.setex(key.getBytes(StandardCharsets.UTF_8), seconds, serialize(value));
		}

		public void close() {
			jedis.close();
		}

		private static byte[] serialize(Object value) throws Exception {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(value);
			}
			return bytes.toByteArray();
		}
	}
}
