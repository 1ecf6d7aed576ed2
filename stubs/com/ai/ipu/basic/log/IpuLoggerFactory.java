package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the framework's logger factory (outside code): hands each call on to slf4j.
 */
public class IpuLoggerFactory {

	public static ILogger createLogger(Class<?> clazz) {
		final Logger logger = LoggerFactory.getLogger(clazz);
		return new ILogger() {

			public void debug(String msg) {
				logger.debug(msg);
			}

			public void info(String msg) {
				logger.info(msg);
			}

			public void error(String msg) {
				logger.error(msg);
			}

			public void error(String msg, Throwable e) {
				logger.error(msg, e);
			}
		};
	}
}
