/*
 * Implementations are set with LoadBalanceManager.setIpuOverLimitCallBack; a server at 10 of 10
 * clients is reported.
 */
package com.ai.ipu.push.mgmt.intf;

import java.net.InetSocketAddress;

/**
 * 接入服务客户连接数达到或超过最大连接数时的回调，由调用方实现
 */
public interface IpuOverLimitCallBack {

	void overLimit(InetSocketAddress address, int clientNum, int maxClientNum);
}
