package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.ipu.push.mgmt.TestCache;

public class LeastConnectionsTest {

	@BeforeClass
	public static void leastConnections() {
		System.setProperty("loadBalanceType", "LeastConnections");
		System.setProperty("idempotentSeconds", "60");
	}

	@Test
	public void fewerClientsFirstAndFullServerLeftOut() throws Exception {
		TestCache.flush();
		InetSocketAddress a = new InetSocketAddress("127.0.0.1", 19001);
		InetSocketAddress b = new InetSocketAddress("127.0.0.1", 19002);
		TestCache.put("127.0.0.1:19001:clientNum", 50);
		TestCache.put("127.0.0.1:19001:maxClientNum", "300");
		TestCache.put("127.0.0.1:19002:clientNum", 10);
		TestCache.put("127.0.0.1:19002:maxClientNum", "10");
		LoadBalanceManager.registerPushServer(a, 19101, "127.0.0.1", 8080);
		LoadBalanceManager.registerPushServer(b, 19102, "127.0.0.1", 8080);
		final List<String> told = new ArrayList<String>();
		LoadBalanceManager.setIpuOverLimitCallBack(
				(address, clientNum, maxClientNum) -> told.add(address + " " + clientNum + "/" + maxClientNum));

		// b has fewer clients; it is at its maximum, which the callback hears of
		assertEquals(b, LoadBalanceManager.getPushAddress("c1"));
		assertEquals(List.of(b + " 10/10"), told);

		// with isOverLimit the full server is left out, also for a client that was kept on it
		System.setProperty("isOverLimit", "true");
		assertEquals(a, LoadBalanceManager.getPushAddress("c2"));
		assertEquals(a, LoadBalanceManager.getPushAddress("c1"));
	}
}
