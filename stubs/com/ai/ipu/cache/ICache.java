package com.ai.ipu.cache;

/**
 * Stand-in for the framework's cache interface (outside code): the members this module calls.
 */
public interface ICache {

	boolean keyExists(String key) throws Exception;

	Object get(String key) throws Exception;

	void put(String key, Object value) throws Exception;

	void put(String key, Object value, int seconds) throws Exception;

	void close() throws Exception;
}
