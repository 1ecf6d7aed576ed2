/*
 * Checks that scheduled detection alone, firing every second, drops a registered push server that
 * nothing answers for.
 */
package com.ai.ipu.push.mgmt.b;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.ipu.push.mgmt.TestCache;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;

public class ScheduledDetectionTest {

	@BeforeClass
	public static void everySecond() {
		System.setProperty("detectorCrontab", "* * * * * ?");
	}

	@Test
	public void scheduledDetectionDropsDeadServer() throws Exception {
		TestCache.flush();
		// nothing listens on this port and no route is recorded for it
		LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 19009), 19109, "127.0.0.1", 8080);
		// await polls for up to ten seconds, which gives the job several firings to drop the
		// server.
		TestCache.await(() -> TestCache.mqttPorts().isEmpty());
	}
}
