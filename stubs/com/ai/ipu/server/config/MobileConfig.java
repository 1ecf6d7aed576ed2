package com.ai.ipu.server.config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the framework's settings (outside code): reads mobile.properties from the class
 * path; a JVM system property of the same key overrides a value.
 */
public class MobileConfig {

	private static final Properties settings = new Properties();

	static {
		try (InputStream in = MobileConfig.class.getResourceAsStream("/mobile.properties")) {
			settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getValue(String key) {
		return System.getProperty(key, settings.getProperty(key));
	}

	public static String getValue(String key, String defaultValue) {
		String value = getValue(key);
		return value == null ? defaultValue : value;
	}
}
