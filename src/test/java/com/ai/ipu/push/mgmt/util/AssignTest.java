/*
 * Tests round robin assignment: with no servers the answer is null, two servers alternate between
 * new clients, and a client asking again gets its stored answer.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.ai.ipu.push.mgmt.TestCache;

public class AssignTest {

	@Test
	public void roundRobinAndKeptAnswer() throws Exception {
		TestCache.flush();
		assertNull(LoadBalanceManager.getPushAddress("nobody"));

		LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 19001), 19101, "127.0.0.1", 8080);
		LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 19002), 19102, "127.0.0.1", 8080);
		InetSocketAddress first = LoadBalanceManager.getPushAddress("c1");
		InetSocketAddress second = LoadBalanceManager.getPushAddress("c2");
		assertNotEquals(first, second);
		// With two servers the turn wraps, so c3 gets the same server as c1.
		assertEquals(first, LoadBalanceManager.getPushAddress("c3"));
		// c1 keeps its answer although the turn is the second server's
		assertEquals(first, LoadBalanceManager.getPushAddress("c1"));
		// The answer is stored in the cache under clientId:pushServer.
		assertEquals(first, TestCache.get("c1:pushServer"));
	}
}
