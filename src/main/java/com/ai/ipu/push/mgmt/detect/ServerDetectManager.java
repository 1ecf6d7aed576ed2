/*
 * Keeps the set of push server addresses this server probes, stores it in the "pushServer_route"
 * cache, and runs probe rounds over it by HTTP or MQTT. takeDetectAddresses fills the shared set
 * from the cache when the set is empty. Add and remove write the whole set back to the cache and
 * raise the change flag. An HTTP round rebuilds its URL map only while that flag is set, then
 * starts one daemon thread per URL. An MQTT round interrupts threads still tracked from the last
 * round, then starts one per address. Probe failures are passed to LoadBalanceManager.
 */
package com.ai.ipu.push.mgmt.detect;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.detect.a.HttpDetector;
import com.ai.ipu.push.mgmt.detect.a.MqttDetector;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.config.MobileConfig;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerDetectManager {

	protected static final transient ILogger log = IpuLoggerFactory.createLogger(ServerDetectManager.class);
	
	/**
	 * This live set is handed to callers; being copy-on-write, probe rounds can iterate it while
	 * addresses are added or removed.
	 */
	private static Set<InetSocketAddress> detectAddresses;
	
	/**
	 * Starts true so the first HTTP round builds its URL map.
	 */
	private static AtomicBoolean isDetectChanged = new AtomicBoolean(true);

	/**
	 * Maps each probe URL back to its address; a rebuild replaces the whole map rather than
	 * editing it.
	 */
	private static Map<String, InetSocketAddress> detectUrlsMap;
	
	private static HttpDetector httpDetector;
	
	private static MqttDetector mqttDetector;
	
	private static ConcurrentMap<String, Thread> detectThreadMqttMap;

	static {
		detectThreadMqttMap = new ConcurrentHashMap<String, Thread>();
		detectAddresses = new CopyOnWriteArraySet<InetSocketAddress>();
		detectUrlsMap = new ConcurrentHashMap<String, InetSocketAddress>();
	}
	
	/**
	 * Returns the live set itself, not a copy. The cache is read only while the set is empty; a
	 * cache error is logged and the empty set is returned.
	 */
	public static Set<InetSocketAddress> takeDetectAddresses() {
		//若探测列表中PushServer信息为空,则从缓存中取
		if(detectAddresses.size() == 0){
			ICache cache = null;
			try{
				cache = CacheFactory.getCache("pushServer_route");
				StringBuffer pushServerKey = new StringBuffer();
				pushServerKey.append(ServerProperties.getServerIp())
						.append(":").append(ServerProperties.getServerPort()).append("detectPushServer");
				if(cache.keyExists(pushServerKey.toString())){
					detectAddresses.addAll((Set<InetSocketAddress>) cache.get(pushServerKey.toString()));
				}
			}catch(Exception e){
				log.error("从缓存获取探测列表时出错", e);
			}finally{
				if (cache != null) {
					try {
						cache.close();
					} catch (Exception e) {
						log.error("关闭redis连接出错", e);
					}
				}
			}
		}
		return detectAddresses;
	}
	
	public static void addDetectAddress(InetSocketAddress address){
		// A duplicate add changes nothing, so the flag and the cache are touched only on a real
		// change. The set is taken first, so a list still only in the cache is kept.
		boolean added = takeDetectAddresses().add(address);
		if(added){
			setDetectChanged(true);
			//保持探测信息到缓存
			ICache cache = null;
			try{
				cache = CacheFactory.getCache("pushServer_route");
				StringBuffer pushServerKey = new StringBuffer();
				pushServerKey.append(ServerProperties.getServerIp())
						.append(":").append(ServerProperties.getServerPort()).append("detectPushServer");
				// The whole set is stored, replacing the list cached before.
				cache.put(pushServerKey.toString(), detectAddresses);
			}catch(Exception e){
				log.error("将探测列表保存到缓存时出错", e);
			}finally{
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
	
	/**
	 * Mirrors addDetectAddress: only a real removal raises the flag and rewrites the cache.
	 */
	public static void removeDetectAddress(InetSocketAddress address) {
		boolean removed = takeDetectAddresses().remove(address);
		if(removed){
			setDetectChanged(true);
			//将更新的探测信息保持到缓存
			ICache cache = null;
			try{
				cache = CacheFactory.getCache("pushServer_route");
				StringBuffer pushServerKey = new StringBuffer();
				pushServerKey.append(ServerProperties.getServerIp())
						.append(":").append(ServerProperties.getServerPort()).append("detectPushServer");
				cache.put(pushServerKey.toString(), detectAddresses);
			}catch(Exception e){
				log.error("更新缓存中探测列表出错", e);
			}finally{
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

	private static boolean isDetectChanged() {
		return isDetectChanged.get();
	}

	private static void setDetectChanged(boolean changed) {
		ServerDetectManager.isDetectChanged.set(changed);
	}
	
	public static void executeDetectByHttp() {
		executeDetectByHttp("/push");
	}
	
	public static void executeDetectByHttp(String contextPath) {
		if(httpDetector == null) {
			httpDetector = new HttpDetector();
		}
		// The URL map is built at the first call and rebuilt after the address set has changed; the
		// flag is cleared first, so a change made during the rebuild is taken at the next call.
		// Otherwise the previous URLs are probed again.
		if(isDetectChanged()) {
			setDetectChanged(false);
			detectUrlsMap = new ConcurrentHashMap<String, InetSocketAddress>();
			Set<InetSocketAddress> addresses = takeDetectAddresses();
			for(InetSocketAddress address : addresses) {
				String url = null;
				String host = address.getAddress().getHostAddress();
				int port = address.getPort();
				if("http://".startsWith(host)) {
					url = host + ":" + port + contextPath;
				} else {
					url = "http://" + host + ":" + port + contextPath;
				}
				detectUrlsMap.put(url, address);
			}
		}
		// A final local holds the map so each failure callback looks up the map its URL came from,
		// even after a later round replaces detectUrlsMap.
		final Map<String, InetSocketAddress> urlsMap = detectUrlsMap;
		Set<String> urls = urlsMap.keySet();
		for(final String url : urls) {
			// Threads here are neither tracked nor joined; the method returns at once, and results
			// come only through the callback.
			Thread detectThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					httpDetector.detect(url, new DetectCallback() {
						
						@Override
						public void onSuccess(String result) {
							log.debug("[" + url + "]" + "探测成功");
						}
						
						@Override
						public void onFailure(Throwable e) {
							log.error("[" + url + "]" + "探测失败:" + e.getMessage());
							// Only load balancing drops the failed address; the detect list is
							// left unchanged.
							LoadBalanceManager.unregisterPushServer(urlsMap.get(url));
						}
					});
				}
			});
			detectThread.setDaemon(true);
			detectThread.start();
		}
	}
	
	public static void executeDetectByMqtt() {
		if(mqttDetector == null) {
			mqttDetector = new MqttDetector();
		}
		// A thread still in the map got no callback in the previous round; it is interrupted and
		// forgotten before the new round starts.
		if(!detectThreadMqttMap.isEmpty()){
			for(Map.Entry<String, Thread> detectThreadEntry:detectThreadMqttMap.entrySet()){
				Thread detectThread = detectThreadEntry.getValue();
				detectThread.interrupt();
			}
			detectThreadMqttMap.clear();
		}
		Set<InetSocketAddress> addresses = takeDetectAddresses();
		log.debug(ServerProperties.getServerPort()+"探测可用MQTT服务列表:" + addresses);
		for(final InetSocketAddress address : addresses){
			Thread detectThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					mqttDetector.detect(address, new DetectCallback() {
						
						@Override
						public void onSuccess(String result) {
							//保持探测信息到缓存
							ICache cache = null;
							try{
								cache = CacheFactory.getCache("pushServer_route");
								String key = address.getAddress().getHostAddress()+":"+address.getPort();
								// Expiry in seconds from config, 18000 when unset; a non-numeric
								// value throws, is caught below, and the write is skipped.
								int secondTimeout = Integer.valueOf(MobileConfig.getValue("detectorExpireTime","18000"));
								// Stores, under the probed server's "host:port", which server last
								// reached it; the entry lapses unless a later probe succeeds
								// within the expiry.
								cache.put(key, ServerProperties.getServerIp()+":"+ServerProperties.getServerPort(),secondTimeout);
							}catch(Exception e){
								log.error("保持探测信息时报:"+e.getMessage());
							}finally{
								if (cache != null) {
									try {
										cache.close();
									} catch (Exception e) {
										log.error("关闭redis连接出错", e);
									}
								}
							}
							log.debug(ServerProperties.getServerPort()+"["+address+"]探测成功");
							
							StringBuffer pushServerKey = new StringBuffer();
							pushServerKey.append(address.getAddress().getHostAddress()).append(":").append(address.getPort());
							detectThreadMqttMap.remove(pushServerKey.toString());
						}
						
						@Override
						public void onFailure(Throwable e) {
							log.error(ServerProperties.getServerPort()+"["+address+"]探测失败:" + e.getMessage());
							StringBuffer pushServerKey = new StringBuffer();
							pushServerKey.append(address.getAddress().getHostAddress()).append(":").append(address.getPort());
							detectThreadMqttMap.remove(pushServerKey.toString());
							// The map entry is removed first; then the address goes to
							// LoadBalanceManager.
							LoadBalanceManager.detectorPushServer(address);
						}
					});
				}
			});
			detectThread.setDaemon(true);
			detectThread.start();
			StringBuffer pushServerKey = new StringBuffer();
			pushServerKey.append(address.getAddress().getHostAddress()).append(":").append(address.getPort());
			// The entry is made after start, so the next round can interrupt this thread if it is
			// still running.
			detectThreadMqttMap.put(pushServerKey.toString(), detectThread);
		}
	}

}
