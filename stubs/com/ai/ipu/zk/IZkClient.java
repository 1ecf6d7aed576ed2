package com.ai.ipu.zk;

import com.ai.ipu.zk.util.OperType;

/**
 * Stand-in for the framework's ZooKeeper client (outside code): the members this module calls.
 */
public interface IZkClient {

	void setValue(OperType type, String key, String value) throws Exception;

	void delete(OperType type, String key) throws Exception;
}
