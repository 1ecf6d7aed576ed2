package pushserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.route.RouteEntity;
import com.ai.ipu.server.cache.CacheFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;

/**
 * Stand-in for a push server (another program), for tries and tests on one machine: an MQTT
 * listener (an embedded Moquette broker) that records, for each client that connects, the route
 * "clientId:route" (this host and its HTTP port) in the cache pushServer_route, where
 * ServerRouteManager reads it; and an HTTP /push that answers action=QueryLimitHost (the number
 * of connected clients) and action=DisconnectById (drops the client named in data) and keeps
 * every request it got.
 */
public class PushServerStandIn {

	private final String host;
	private final int mqttPort;
	private final int httpPort;
	private final Server broker = new Server();
	private HttpServer http;
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

	public PushServerStandIn(String host, int mqttPort, int httpPort) {
		this.host = host;
		this.mqttPort = mqttPort;
		this.httpPort = httpPort;
	}

	public void start() throws IOException {
		Properties props = new Properties();
		props.setProperty(BrokerConstants.HOST_PROPERTY_NAME, host);
		props.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(mqttPort));
		props.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
		props.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
		props.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
		broker.startServer(new MemoryConfig(props), Collections.singletonList(new AbstractInterceptHandler() {

			public String getID() {
				return "route-" + host + ":" + mqttPort;
			}

			public void onSessionLoopError(Throwable e) {
			}

			public void onConnect(InterceptConnectMessage msg) {
				recordRoute(msg.getClientID());
			}
		}));
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.createContext("/push", this::handle);
		http.start();
	}

	public void stop() {
		broker.stopServer();
		http.stop(0);
	}

	/**
	 * The form parameters of each request to /push, in the order they came.
	 */
	public List<Map<String, String>> getRequests() {
		return requests;
	}

	private void recordRoute(String clientId) {
		ICache cache = null;
		try {
			cache = CacheFactory.getCache("pushServer_route");
			cache.put(clientId + ":route", new RouteEntity(host, httpPort));
			cache.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		try (InputStream in = exchange.getRequestBody()) {
			String form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
			}
		}
		requests.add(params);
		String action = params.get("action");
		JSONObject answer = new JSONObject();
		int status = 200;
		if ("QueryLimitHost".equals(action)) {
			answer.put("clientNum", broker.listConnectedClients().size());
		} else if ("DisconnectById".equals(action)) {
			String clientId = new JSONObject(params.get("data")).getString("clientId");
			answer.put("disconnected", broker.disconnectClient(clientId));
		} else {
			status = 400;
			answer.put("error", "unknown action");
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
