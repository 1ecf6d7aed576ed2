package com.ai.ipu.push.mgmt.detect.a;

import java.net.InetSocketAddress;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.ai.ipu.push.mgmt.detect.DetectCallback;

/**
 * MQTT探测：以探测客户端身份连接推送服务后断开
 */
public class MqttDetector {

	public void detect(InetSocketAddress address, DetectCallback callback) {
		// The same client id as LoadBalanceManager derives, so the route the push server records
		// for this connection is the one it looks up.
		String clientId = String.valueOf(address.hashCode() & 0x0fffffff);
		String uri = "tcp://" + address.getAddress().getHostAddress() + ":" + address.getPort();
		try {
			MqttClient client = new MqttClient(uri, clientId, new MemoryPersistence());
			try {
				client.connect();
				client.disconnect();
			} finally {
				client.close();
			}
		} catch (Exception e) {
			callback.onFailure(e);
			return;
		}
		callback.onSuccess(uri);
	}
}
