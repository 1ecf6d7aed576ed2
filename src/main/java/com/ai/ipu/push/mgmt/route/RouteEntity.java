/*
 * Immutable host and port pair, Serializable so it can sit in the pushServer_route cache under
 * clientId:route, where ServerRouteManager reads it back.
 */
package com.ai.ipu.push.mgmt.route;

import java.io.Serializable;

/**
 * 客户端所连接推送服务的HTTP地址
 */
public class RouteEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String host;
	private final int port;

	public RouteEntity(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
