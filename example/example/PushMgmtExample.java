/*
 * Drives the module on one machine: two local push servers are registered, four client ids get
 * push addresses, and one MQTT detection round runs, after which its entry in the pushServer_route
 * cache is printed. One server is then stopped, detection runs again, and the list is printed once
 * more.
 */
package example;

import java.net.InetSocketAddress;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.server.cache.CacheFactory;

import pushserver.PushServerStandIn;

/**
 * Runs the module as its callers do, against two push server stand-ins on this machine.
 */
public class PushMgmtExample {

	public static void main(String[] args) throws Exception {
		PushServerStandIn first = new PushServerStandIn("127.0.0.1", 18831, 18081);
		PushServerStandIn second = new PushServerStandIn("127.0.0.1", 18832, 18082);
		first.start();
		second.start();
		InetSocketAddress firstAddress = new InetSocketAddress("127.0.0.1", 18831);
		LoadBalanceManager.registerPushServer(firstAddress, 18081, "127.0.0.1", 8080);
		LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 18832), 18082, "127.0.0.1", 8080);

		for (int i = 1; i <= 4; i++) {
			System.out.println("client-" + i + " -> " + LoadBalanceManager.getPushAddress("client-" + i));
		}
		System.out.println("push servers: " + LoadBalanceManager.takePushServerList());

		ServerDetectManager.executeDetectByMqtt();
		// Detection finishes on other threads after executeDetectByMqtt returns, so this pause
		// gives it time before the cache is read.
		Thread.sleep(2000);
		ICache cache = CacheFactory.getCache("pushServer_route");
		// The entry under host:mqttPort holds the address of the management node that detected
		// that server.
		System.out.println("127.0.0.1:18831 detected by " + cache.get("127.0.0.1:18831"));
		cache.close();

		System.out.println("stopping the push server on 18832");
		second.stop();
		ServerDetectManager.executeDetectByMqtt();
		Thread.sleep(3000);
		System.out.println("push servers: " + LoadBalanceManager.takePushServerList());

		LoadBalanceManager.unregisterPushServer(firstAddress);
		first.stop();
		System.exit(0);
	}
}
