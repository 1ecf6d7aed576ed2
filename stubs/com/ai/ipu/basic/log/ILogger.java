package com.ai.ipu.basic.log;

/**
 * Stand-in for the framework's logger (outside code): the members this module calls.
 */
public interface ILogger {

	void debug(String msg);

	void info(String msg);

	void error(String msg);

	void error(String msg, Throwable e);
}
