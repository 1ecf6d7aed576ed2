/*
 * Tests MQTT detection against a live push server that stays up for the whole class, plus
 * addresses whose MQTT side is dead. A live server is recorded against the detecting node, and a
 * dead one whose recorded route still answers over HTTP is kept. A dead one without a route, or
 * whose route no longer answers, is dropped. The last test checks that disconnectPushServer
 * reaches the push server as a DisconnectById request.
 */
package com.ai.ipu.push.mgmt.detect;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.ipu.push.mgmt.TestCache;
import com.ai.ipu.push.mgmt.route.RouteEntity;
import com.ai.ipu.push.mgmt.route.ServerRouteManager;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;

import pushserver.PushServerStandIn;

public class DetectionTest {

	private static final InetSocketAddress LIVE = new InetSocketAddress("127.0.0.1", 18841);
	private static final PushServerStandIn live = new PushServerStandIn("127.0.0.1", 18841, 18941);

	@BeforeClass
	public static void start() throws Exception {
		TestCache.flush();
		live.start();
		LoadBalanceManager.registerPushServer(LIVE, 18941, "127.0.0.1", 8080);
	}

	@AfterClass
	public static void stop() {
		live.stop();
	}

	/**
	 * Same derivation as MqttDetector's client id: the mask clears the sign bit, so the id is a
	 * non-negative decimal, and the route is looked up under that id.
	 */
	private static String detectorId(InetSocketAddress address) {
		return String.valueOf(address.hashCode() & 0x0fffffff);
	}

	@Test
	public void liveServerIsRecorded() throws Exception {
		ServerDetectManager.executeDetectByMqtt();
		TestCache.await(() -> "127.0.0.1:8080".equals(TestCache.get("127.0.0.1:18841")));
	}

	@Test
	public void failedServerIsProbedOrDropped() throws Exception {
		InetSocketAddress gone = new InetSocketAddress("127.0.0.1", 18842);
		PushServerStandIn goneServer = new PushServerStandIn("127.0.0.1", 18842, 18942);
		goneServer.start();
		LoadBalanceManager.registerPushServer(gone, 18942, "127.0.0.1", 8080);
		// MQTT is down but the route names an HTTP side that answers
		InetSocketAddress half = new InetSocketAddress("127.0.0.1", 18843);
		// Recording a route by hand gives the probe of 18843 an HTTP fallback at 18941, which the
		// live server answers.
		TestCache.put(detectorId(half) + ":route", new RouteEntity("127.0.0.1", 18941));
		LoadBalanceManager.registerPushServer(half, 18941, "127.0.0.1", 8080);
		// MQTT is down and no route is known
		LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 18844), 18944, "127.0.0.1", 8080);

		ServerDetectManager.executeDetectByMqtt();
		// The QueryLimitHost request seen by the live server shows that the HTTP fallback reached
		// it.
		TestCache.await(() -> !TestCache.mqttPorts().contains("18844")
				&& ServerRouteManager.getRouteServer(detectorId(gone)) != null
				&& live.getRequests().stream().anyMatch(r -> "QueryLimitHost".equals(r.get("action"))));
		assertEquals(Set.of("18841", "18842", "18843"), TestCache.mqttPorts());

		goneServer.stop();
		// The route recorded for 18842 outlives the stop, so this round shows that a route whose
		// server no longer answers does not keep the server listed.
		ServerDetectManager.executeDetectByMqtt();
		TestCache.await(() -> !TestCache.mqttPorts().contains("18842"));
		assertEquals(Set.of("18841", "18843"), TestCache.mqttPorts());
	}

	@Test
	public void disconnectReachesPushServer() throws Exception {
		ServerDetectManager.executeDetectByMqtt();
		TestCache.await(() -> ServerRouteManager.getRouteServer(detectorId(LIVE)) != null);
		LoadBalanceManager.disconnectPushServer(LIVE);
		Map<String, String> expected = Map.of("action", "DisconnectById",
				"data", "{\"clientId\":\"" + detectorId(LIVE) + "\"}");
		TestCache.await(() -> live.getRequests().contains(expected));
	}
}
