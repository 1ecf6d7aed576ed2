/*
 * Reads the route recorded for a client from the pushServer_route cache, taking and closing one
 * cache connection per call; any error is logged and becomes null.
 */
package com.ai.ipu.push.mgmt.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.cache.CacheFactory;

/**
 * 客户端路由：推送服务在客户端连接时把路由记录到缓存
 */
public class ServerRouteManager {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);

	/**
	 * The route a push server recorded under "clientId:route"; null when there is none.
	 */
	public static RouteEntity getRouteServer(String clientId) {
		ICache cache = null;
		try {
			cache = CacheFactory.getCache("pushServer_route");
			// A value that is not a RouteEntity throws ClassCastException here, which the catch
			// also turns into null.
			return (RouteEntity) cache.get(clientId + ":route");
		} catch (Exception e) {
			log.error("获取客户端路由出错[" + clientId + "]", e);
			return null;
		} finally {
			if (cache != null) {
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错", e);
				}
			}
		}
	}
}
