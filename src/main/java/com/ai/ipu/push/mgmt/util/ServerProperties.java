package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.server.config.MobileConfig;

/**
 * 本管理节点的地址和注册方式
 */
public class ServerProperties {

	public static String getServerIp() {
		return MobileConfig.getValue("serverIp");
	}

	public static String getServerPort() {
		return MobileConfig.getValue("serverPort");
	}

	/**
	 * "zk" keeps the address mapping in ZooKeeper; anything else keeps it in the cache.
	 */
	public static String getPushServerRegistry() {
		return MobileConfig.getValue("pushServerRegistry");
	}
}
