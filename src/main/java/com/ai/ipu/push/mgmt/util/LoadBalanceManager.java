/*
 * Keeps the local list of push servers, builds a LoadBalanceHelper over their MQTT addresses, and
 * gives each client an address, which it caches per client. Each server is a string map holding
 * host, mqttPort, httpPort, mgmtHost and mgmtPort. In LeastConnections mode the map also gets
 * clientNum and maxClientNum from the pushServer_route cache, and servers at or above their
 * maximum are left out of the balancer. When the registry is not zk, nodes share the list through
 * the cache under memPushServerKey, and the isChangeKey number, a hash of the sorted list, tells a
 * node whether its own copy is stale. List changes pass through updateClientNum and then
 * resetLoadBalance, which rebuilds the helper only when the list hash changed or a server is over
 * its limit.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.basic.loadbalance.LoadBalanceHelper;
import com.ai.ipu.basic.loadbalance.LoadBalanceHelper.LoadBalanceType;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.mgmt.b.a;
import com.ai.ipu.push.mgmt.b.b;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.intf.IpuOverLimitCallBack;
import com.ai.ipu.push.mgmt.route.RouteEntity;
import com.ai.ipu.push.mgmt.route.ServerRouteManager;
import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.zk.IZkClient;
import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.util.OperType;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 负载均衡，管理接入主机列表和客户端与接入主机之间映射
 *
 */
public class LoadBalanceManager {
	// 记录日志
	private static final transient ILogger log = IpuLoggerFactory.createLogger(LoadBalanceManager.class);
	// 接入主机列表
	private static List<Map<String,String>> pushServerList = new CopyOnWriteArrayList<Map<String,String>>();

	/**
	 * Replaced as a whole by resetLoadBalance rather than changed in place, so readers always see
	 * either the old balancer or the new one.
	 */
	private static LoadBalanceHelper<InetSocketAddress> loadBalanceHelper;
	// 缓存key，key变化应该在缓存中添加或者删除接入主机
	private static AtomicInteger isChangeKey = new AtomicInteger(0);
	/**
	 * Read once from the loadBalanceType setting, default RoundRobin. Every branch on
	 * LeastConnections compares against this value.
	 */
	private static LoadBalanceType loadBalanceType;
	/**
	 * Intra-to-inter IP mapping kept in memory. getServerMapping returns it only when the registry
	 * is zk.
	 */
	private static ConcurrentMap<String, String> serverMapping = new ConcurrentHashMap<String, String>();
	/**
	 * Set when the list has just been replaced from the cache, so that getPushAddress skips its
	 * own count refresh once.
	 */
	private static AtomicBoolean updateClientNum = new AtomicBoolean(false);
	/**
	 * Hash of the list the current loadBalanceHelper was built from. It starts at 0, while an
	 * empty List hashes to 1, so the first reset always rebuilds.
	 */
	private static AtomicInteger balanceHashCode = new AtomicInteger(0);
	/**
	 * Optional hook that checkOverLimit calls when the chosen server is at or above its maximum.
	 * It stays null until setIpuOverLimitCallBack is called.
	 */
	private static IpuOverLimitCallBack callback = null;
	/**
	 * Keyed by "host:port". resetLoadBalance refills it in LeastConnections mode when isOverLimit
	 * is true, and getPushAddress reads it to drop a cached address.
	 */
	private static Map<String, Boolean> pushServerOverLimit = new ConcurrentHashMap<String, Boolean>();

	static {
		try {
			// valueOf throws on a name that is not a LoadBalanceType constant. The catch only logs
			// this, so both fields stay unset.
			loadBalanceType = LoadBalanceType.valueOf(MobileConfig.getValue(
					"loadBalanceType", "RoundRobin"));
			loadBalanceHelper = new LoadBalanceHelper<InetSocketAddress>(
					loadBalanceType, new ArrayList<InetSocketAddress>());
		} catch (Exception e) {
			log.error("LoadBalanceManager 初始化失败：" + e.getMessage());
		}
		// A separate try, so a failure in the balancer setup above does not stop this call, and
		// the reverse.
		try {
			// 增加定时侦测接入服务
			b.a(a.class.getName(), a.class,
					MobileConfig.getValue("detectorCrontab", "0/30 * * * * ?"));
		} catch (Exception e) {
			log.error("LoadBalanceManager 初始化失败：" + e.getMessage());
		}
	}

	/**
	 * 获取客户端与接入主机的映射地址，如果没有则通过负载均衡计算后取得接入地址
	 * 
	 * @param clientId
	 * @return
	 */
	public static InetSocketAddress getPushAddress(String clientId) {
		InetSocketAddress address = null;
		ICache cache = null;
		try {
			// 从memCache中取得客户端与接入主机的映射地址
			cache = CacheFactory.getCache("pushServer_route");
			// The per-client entry is stored under "clientId:pushServer" and is written again at
			// the end of this method.
			address = (InetSocketAddress) cache
					.get(clientId + ":" + "pushServer");

			// 如果超过连接数限制，那么去取另外一台接入主机
			if (address != null) {
				StringBuffer pushServerKey = new StringBuffer();
				pushServerKey.append(address.getAddress().getHostAddress())
						.append(":").append(address.getPort());
				// The Boolean is checked for null before it is unboxed. An address with no entry,
				// or with false, keeps its cached assignment.
				if (pushServerOverLimit.get(pushServerKey.toString()) != null
						&& pushServerOverLimit.get(pushServerKey.toString())) {
					address = null;
				}
			}

			// 如果从缓存中取不到消息则通过负载均衡找一台接入主机
			if (address == null) {
				// 如果使用的是memcached测更新pushServer列表和本地的缓存列表是否一致，如果不一致就更新
				if (!"zk".equalsIgnoreCase(ServerProperties
						.getPushServerRegistry())) {
					// In cache mode the shared version number is an AtomicInteger stored as an
					// object. Its absence means no node has written the shared list yet.
					AtomicInteger changeKey = null;
					if (cache.keyExists("isChangeKey")) {
						changeKey = (AtomicInteger) cache
								.get("isChangeKey");
					}
					// 如果是空代表memcached没有缓存，那么就不走缓存逻辑
					if (changeKey != null
							&& isChangeKey.get() != changeKey.get()) {
						log.debug("memcached pushServerList changed");
						if (cache.keyExists("memPushServerKey")) {
							// 以缓存的pushServerList去覆盖本地的
							List<Map<String, String>> serverList = (List<Map<String, String>>) cache
									.get("memPushServerKey");
							// Replaces the local list, recomputes the local key and refreshes
							// counts. updateClientNum is then set so the refresh below is not
							// repeated.
							setPushServerList(serverList);
							updateClientNum.set(true);
						}
					}
					log.debug("local pushServerList=" + pushServerList);
				}

				// The flag is set only when the list was just replaced from the cache, which already
				// refreshed the client counts. The call that finds it set skips this local refresh
				// and clears it.
				if (!updateClientNum.getAndSet(false)) {
					// 随机休眠，避免多台服务器同时更新数据
					try {
						// Math.random()*100 cast to int gives a pause of 0 to 99 ms.
						Thread.sleep((int) (Math.random() * 100));
					} catch (Exception e) {
					}

					// Checked again after the pause because another call may have just replaced
					// the list from the cache and set the flag.
					if (!updateClientNum.get()) {
						// Refreshes counts on the existing maps. resetLoadBalance then rebuilds
						// only if the counts changed the list hash or a server is over its limit.
						pushServerList = updateClientNum(pushServerList);
						resetLoadBalance();
					}
				}

				// Uses whatever helper resetLoadBalance left in place. In LeastConnections mode,
				// servers over their limit are not in it.
				address = loadBalanceHelper.getAddresses(clientId);

				// Only logs and calls the callback. The address chosen here is kept and cached
				// even when its server is full.
				checkOverLimit(address);

				// 如果返回为空代表当前没有接入主机
				cache.put(
						clientId + ":" + "pushServer",
						address,
						Math.abs(Integer.parseInt(MobileConfig.getValue(
								"idempotentSeconds", "3"))));
			}
		} catch (Exception e) {
			// Failures are logged, not thrown. The method returns whatever address had been found
			// before the failure, which may be null.
			log.error(ServerProperties.getServerPort() + "获取PushServer列表异常", e);
		} finally {
			if (cache != null) {
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错", e);
				}
			}
		}
		return address;
	}

	/**
	 * 增加负载均衡的接入主机
	 * 
	 * @param address
	 */
	public static void registerPushServer(InetSocketAddress address,
			int httpPort, String mgmtHost, int mgmtPort) throws Exception {
		ICache cache = null;
		try {
			// 把地址增加到上下线监测中
			ServerDetectManager.addDetectAddress(address);

			// 休息一定时间，保证多个服务同时注册不产生写覆盖
			try {
				// The pause is 0 to 999 ms. The read-modify-write of memPushServerKey below is not
				// otherwise guarded against concurrent registrations.
				Thread.sleep((int) (Math.random() * 1000));
			} catch (InterruptedException e) {
			}
			// 从memcached中取得可以使用的接入列表
			cache = CacheFactory.getCache("pushServer_route");
			// This is the shared list from the cache, not the local field. A new list is started
			// when no node has registered yet.
			List<Map<String, String>> pushServerList = null;
			if (cache.keyExists("memPushServerKey")) {
				pushServerList = (List<Map<String, String>>) cache
						.get("memPushServerKey");
			} else {
				pushServerList = new CopyOnWriteArrayList<Map<String, String>>();
			}

			boolean addFlag = true;
			// A server is a duplicate only if host, mqttPort and httpPort all match. The same host
			// and MQTT port with another HTTP port is added as a new entry.
			for (Map<String, String> pushServerMap : pushServerList) {
				if (address.getAddress().getHostAddress()
						.equals(pushServerMap.get("host"))
						&& String.valueOf(address.getPort()).equals(
								pushServerMap.get("mqttPort"))
						&& String.valueOf(httpPort).equals(
								pushServerMap.get("httpPort"))) {
					addFlag = false;
					break;
				}
			}

			if (addFlag) {
				Map<String, String> addressInfo = new HashMap<String, String>();
				addressInfo.put("host", address.getAddress().getHostAddress());
				addressInfo.put("mqttPort", String.valueOf(address.getPort()));
				addressInfo.put("httpPort", String.valueOf(httpPort));
				addressInfo.put("mgmtHost", mgmtHost);
				addressInfo.put("mgmtPort", String.valueOf(mgmtPort));
				// The new entry also keeps mgmtHost and mgmtPort, which the balancer does not use.
				pushServerList.add(addressInfo);

				// 更新负载列表
				setPushServerList(pushServerList);

				// 更新缓存
				cache.put("memPushServerKey", pushServerList);
				// Stores the object whose value setPushServerList has just set to the new list
				// hash. Other nodes compare it with their own key to detect the change.
				cache.put("isChangeKey", isChangeKey);
			} else {
				log.error(ServerProperties.getServerPort()
						+ "重复地址，无需注册" + address + "[" + httpPort + "]");
			}
		} catch (Exception e) {
			log.error(ServerProperties.getServerPort() + "注册推送服务IP[" + address
					+ "]异常", e);
			// Wrapped and rethrown so the caller learns that registration failed. The cache is
			// still closed in finally.
			throw new Exception(e);
		} finally {
			if (cache != null) {
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错", e);
				}
			}
		}
	}

	/**
	 * 注销接入主机
	 * 
	 * @param address
	 */
	public static void unregisterPushServer(InetSocketAddress address) {
		// Unregistering first asks the server's routed push service to disconnect, then removes it
		// from the shared list.
		ICache cache = null;
		try {
			// 清除本地已绑定客户端
			disconnectPushServer(address);

			cache = CacheFactory.getCache("pushServer_route");
			// When the cache holds no list, or an empty one, nothing is removed and the address
			// stays under detection.
			List<Map<String, String>> pushServerList = null;
			if (cache.keyExists("memPushServerKey")) {
				pushServerList = (List<Map<String, String>>) cache
						.get("memPushServerKey");
			}

			if (pushServerList != null && pushServerList.size() > 0) {
				boolean removeFlag = false;
				for (Map<String, String> pushServerMap : pushServerList) {
					// Matched on host and mqttPort only, unlike registration, which also compares
					// httpPort.
					if (address.getAddress().getHostAddress()
							.equals(pushServerMap.get("host"))
							&& String.valueOf(address.getPort()).equals(
									pushServerMap.get("mqttPort"))) {
						// The loop breaks right after the removal, so iteration never continues
						// over a list that has just changed.
						removeFlag = pushServerList.remove(pushServerMap);
						break;
					}
				}

				if (removeFlag) {
					// 更新负载列表
					setPushServerList(pushServerList);

					// 更新缓存
					cache.put("memPushServerKey", pushServerList);
					cache.put("isChangeKey", isChangeKey);
				} else {
					log.error(ServerProperties.getServerPort()
							+ "推送服务注销失败" + address);
				}
				// 把地址从上下线监测中删除
				ServerDetectManager.removeDetectAddress(address);
			}
		} catch (Exception e) {
			log.error(ServerProperties.getServerPort() + "注销推送服务IP[" + address
					+ "]异常", e);
		} finally {
			if (cache != null) {
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错", e);
				}
			}
		}
	}

	/**
	 * 获取本地业务服务器从zk最新的缓存列表
	 */
	public static List<Map<String, String>> takePushServerListWithZK()
			throws Exception {
		// Returns the local maps themselves, not copies. Each one gets a balanceClientNum entry
		// read from the current helper.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		for (Map<String, String> pushServerMap : pushServerList) {
			InetSocketAddress address = new InetSocketAddress(
					pushServerMap.get("host"),
					Integer.valueOf(pushServerMap.get("mqttPort")));
			pushServerMap.put("balanceClientNum",
					String.valueOf(loadBalanceHelper.getBalanceMap().get(
							address)));
			list.add(pushServerMap);
		}

		return list;
	}

	/**
	 * 获取从缓存服务器最新的接入服务列表
	 * 
	 * @return
	 * @throws Exception
	 */
	public static List<Map<String, String>> takePushServerList()
			throws Exception {
		// 从memcached中取得可以使用的接入列表
		ICache cache = null;
		try {
			cache = CacheFactory.getCache("pushServer_route");
			AtomicInteger changeKey = null;
			// 如果要和缓存中的pushServerList同步数据，那就需要和memCached中的key进行比较看是否变化
			if (cache.keyExists("isChangeKey")) {
				changeKey = (AtomicInteger) cache.get("isChangeKey");
			}
			// 如果key发生变化则从memcached中获取最新的列表
			if (changeKey != null && getIsChangeKey() != changeKey.intValue()) {
				log.debug(ServerProperties.getServerPort() + "local key:"
						+ getIsChangeKey());
				log.debug(ServerProperties.getServerPort() + "cache key:"
						+ changeKey);
				if (cache.keyExists("memPushServerKey")) {
					List<Map<String, String>> serverList = (List<Map<String, String>>) cache
							.get("memPushServerKey");
					setPushServerList(serverList);
				}
			}
		} finally {
			if (cache != null) {
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错", e);
				}
			}
		}

		// Whether or not a sync happened, the result is built from the local list and the current
		// balancer.
		return LoadBalanceManager.takePushServerListWithZK();
	}

	/**
	 * 把服务绑定到负载均衡中
	 */
	public static void addPushServerListWithZK(
			List<Map<String, String>> pushServerList) {
		// Appends without a duplicate check, so the same map given twice is listed twice.
		LoadBalanceManager.pushServerList.addAll(pushServerList);

		// 添加或下线服务需要更新客户端连接数
		LoadBalanceManager.pushServerList = updateClientNum(LoadBalanceManager.pushServerList);

		resetLoadBalance();
	}

	/**
	 * 把服务从负载均衡中删除
	 */
	public static void removePushServerListWithZK(
			List<Map<String, String>> pushServerList) {
		// removeAll matches by whole-map equality. The maps given must carry the same keys and
		// values, including any clientNum or maxClientNum fields, or nothing is removed.
		LoadBalanceManager.pushServerList.removeAll(pushServerList);

		// 添加或下线服务需要更新客户端连接数
		LoadBalanceManager.pushServerList = updateClientNum(LoadBalanceManager.pushServerList);

		resetLoadBalance();
	}

	/**
	 * 重建负载均衡
	 */
	private static void resetLoadBalance() {
		// Set once any server is found over its limit. It forces a rebuild even when the list hash
		// is unchanged.
		boolean overLimit = false;
		if (loadBalanceType.name().equalsIgnoreCase(
				LoadBalanceType.LeastConnections.name())) {
			// Cleared and rebuilt on each LeastConnections reset. When isOverLimit is not "true",
			// no entries are added, so getPushAddress keeps every cached address.
			pushServerOverLimit.clear();
			Map<InetSocketAddress, Integer> addressMap = new HashMap<InetSocketAddress, Integer>();
			for (Map<String, String> pushServerMap : pushServerList) {
				InetSocketAddress address = new InetSocketAddress(
						pushServerMap.get("host"),
						Integer.valueOf(pushServerMap.get("mqttPort")));

				// A missing or empty clientNum counts as 0.
				int clientNum = Integer
						.valueOf(StringUtil.isEmpty(pushServerMap
								.get("clientNum")) ? "0" : pushServerMap
								.get("clientNum"));

				ICache serverCache = null;
				try {
					if ("true".equalsIgnoreCase(MobileConfig
							.getValue("isOverLimit"))) {
						StringBuffer pushServerKey = new StringBuffer();
						pushServerKey
								.append(address.getAddress().getHostAddress())
								.append(":").append(address.getPort());
						StringBuffer maxKey = new StringBuffer();
						maxKey.append(pushServerKey.toString()).append(":")
								.append("maxClientNum");

						serverCache = CacheFactory.getCache("pushServer_route");
						// With no maxClientNum key the limit is 100. For example, clientNum 100
						// gives 100 >= 100, so the server is flagged and skipped.
						if (clientNum >= Integer.parseInt(serverCache
								.get(maxKey.toString()) == null ? "100"
								: (String) serverCache.get(maxKey.toString()))) {
							overLimit = true;
							pushServerOverLimit
									.put(pushServerKey.toString(), overLimit);
							// 超过最大连接数的接入主机不参与负载均衡
							continue;
						} else {
							pushServerOverLimit.put(pushServerKey.toString(),
									false);
						}
					}
				} catch (Exception e) {
					log.error("获取最大客户连接数时出错：", e);
				} finally {
					if (serverCache != null) {
						try {
							serverCache.close();
						} catch (Exception e) {
							log.error("关闭redis连接出错", e);
						}
					}
				}

				// Only servers below their limit reach this point. Each one is weighted by its
				// current client count.
				addressMap.put(address, clientNum);
			}

			// 列表变化或有主机超限时重建负载均衡
			if (pushServerList.hashCode() != balanceHashCode.get() || overLimit) {
				log.info("rebalance: [old hash : " + balanceHashCode.get()
						+ "],[new hash : " + pushServerList.hashCode() + "]");
				log.info("overLimit : " + overLimit);
				balanceHashCode.set(pushServerList.hashCode());
				loadBalanceHelper = new LoadBalanceHelper<InetSocketAddress>(
						loadBalanceType, addressMap);
			}
		} else {
			// Modes other than LeastConnections use plain addresses with no counts or limits.
			List<InetSocketAddress> pushServerAddresses = new ArrayList<InetSocketAddress>();
			for (Map<String, String> pushServerMap : pushServerList) {
				InetSocketAddress address = new InetSocketAddress(
						pushServerMap.get("host"),
						Integer.valueOf(pushServerMap.get("mqttPort")));
				pushServerAddresses.add(address);
			}

			// 列表变化时重建负载均衡
			if (pushServerList.hashCode() != balanceHashCode.get()) {
				log.info("rebalance: [old hash : " + balanceHashCode.get()
						+ "],[new hash : " + pushServerList.hashCode() + "]");
				balanceHashCode.set(pushServerList.hashCode());
				loadBalanceHelper = new LoadBalanceHelper<InetSocketAddress>(
						loadBalanceType, pushServerAddresses);
			}
		}
	}

	/**
	 * 设置接入列表
	 * 
	 * @param pushServerList
	 */
	public static void setPushServerList(
			List<Map<String, String>> pushServerList) {
		// An empty list gets the key of an empty list, so other nodes take it too.
		if (pushServerList.size() > 0) {
			// The key is taken from ListSortUtils.mapSortUtils(list), not from the list as given,
			// so that nodes holding the same servers in another order can end up with the same
			// key.
			List<Map<String, String>> serverList = ListSortUtils
					.mapSortUtils(pushServerList);

			setIsChangeKey(serverList.hashCode());
			log.debug(ServerProperties.getServerPort() + "[cache key:"
					+ LoadBalanceManager.isChangeKey + "]");
			log.debug(ServerProperties.getServerPort() + "[pushServerList size:"
					+ pushServerList.size() + "]");
		} else {
			// For example, an empty list hashes to 1, and every node that stores an empty list
			// sets that same key.
			setIsChangeKey(pushServerList.hashCode());
		}

		// Counts are refreshed after the key is computed, so the key does not depend on clientNum
		// values.
		LoadBalanceManager.pushServerList = updateClientNum(pushServerList);

		resetLoadBalance();
	}

	/**
	 * 获取key的状态
	 * 
	 * @return
	 */
	public static int getIsChangeKey() {
		return isChangeKey.get();
	}

	/**
	 * 设置key的状态
	 * 
	 * @param isChangeKey
	 */
	public static void setIsChangeKey(int isChangeKey) {
		LoadBalanceManager.isChangeKey.set(isChangeKey);
	}

	/**
	 * 清除推送服务地址
	 */
	public static void disconnectPushServer(final InetSocketAddress address) {
		// The mask clears the top four bits of the hash, so the id is never negative. A hash of -1
		// (0xffffffff) gives 268435455.
		String clientId = String.valueOf(address.hashCode() & 0x0fffffff);
		// 获取pushClient的绑定信息
		RouteEntity routeEntity = ServerRouteManager.getRouteServer(clientId);

		// 通知绑定的推送服务断开该客户端
		if (routeEntity != null) {
			String url = "http://" + routeEntity.getHost() + ":"
					+ routeEntity.getPort() + "/push";
			Map<String, Object> postParam = new HashMap<String, Object>();
			postParam.put("action", "DisconnectById");
			IData data = new DataMap();
			data.put("clientId", clientId);
			postParam.put("data", data.toString());

			try {
				// Asynchronous. The result is only logged, so this method returns before the
				// disconnect completes.
				UnirestUtil.requestByPostAsync(url, postParam,
						new Callback<String>() {
							public void cancelled() {

							}

							public void completed(HttpResponse<String> response) {
								String result = response.getBody().toString();
								log.debug(ServerProperties.getServerPort()
										+ address + result);
							}

							public void failed(UnirestException e) {
								log.error(ServerProperties.getServerPort()
										+ address + e.getMessage());
							}
						});
			} catch (Exception e) {
				log.error("清除pushServer异常[" + address + "]", e);
			}
		}
	}

	/**
	 * 侦测推送服务地址
	 */
	public static void detectorPushServer(final InetSocketAddress address) {
		// Uses the same derived id as disconnectPushServer to find the route for this address.
		String clientId = String.valueOf(address.hashCode() & 0x0fffffff);

		RouteEntity routeEntity = ServerRouteManager.getRouteServer(clientId);

		// 通过http探测推送服务，探测失败则注销
		if (routeEntity != null) {
			String url = "http://" + routeEntity.getHost() + ":"
					+ routeEntity.getPort() + "/push";
			Map<String, Object> postParam = new HashMap<String, Object>();
			postParam.put("action", "QueryLimitHost");

			try {
				UnirestUtil.requestByPostAsync(url, postParam,
						new Callback<String>() {
							public void cancelled() {

							}

							public void completed(HttpResponse<String> response) {
								String result = response.getBody().toString();
								log.debug(ServerProperties.getServerPort()
										+ address + result);
							}

							public void failed(UnirestException e) {
								log.error(ServerProperties.getServerPort()
										+ address + e.getMessage());
								// A failed probe unregisters the server from the callback thread,
								// which also sends it a disconnect request.
								unregisterPushServer(address);
							}
						});
			} catch (Exception e) {
				log.error(ServerProperties.getServerPort()
						+ "探测pushServer http异常[" + address + "]", e);
			}
		} else {
			// A server with no route is unregistered at once, without a probe.
			log.error(ServerProperties.getServerPort() + address);
			unregisterPushServer(address);
		}
	}

	/**
	 * 获取接入服务映射，如果用的是zookeeper就从本地缓存中获取
	 * 
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> getServerMapping() throws Exception {
		// In cache mode the map is read on every call. A missing entry gives a new empty map, and
		// writing to it changes nothing shared.
		if (!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
			ICache cache = null;
			Map<String, String> map = null;
			try {
				cache = CacheFactory.getCache("pushServer_route");
				if (cache.keyExists("intra_router")) {
					map = (Map<String, String>) cache.get("intra_router");
				}
			} finally {
				if (cache != null) {
					try {
						cache.close();
					} catch (Exception e) {
						log.error("关闭redis连接出错", e);
					}
				}
			}
			if (map == null) {
				map = new HashMap<String, String>();
			}
		
			return map;
		} else {
			// In zk mode the live map itself is returned, so callers see later changes made by
			// addServerMapping and removeServerMapping.
			return serverMapping;
		}
	}

	/**
	 * 增加接入服务映射 如果采用的zookeeper，消息分发订阅通知所有接入服务就可以了
	 * 
	 * @param intraIp
	 * @param interIp
	 */
	public static void addServerMapping(String intraIp, String interIp) {
		serverMapping.put(intraIp, interIp);
	}

	/**
	 * 删除接入服务映射 如果采用的zookeeper，消息分发订阅通知所有接入服务就可以了
	 * 
	 * @param intraIp
	 * @param interIp
	 */
	public static void removeServerMapping(String intraIp, String interIp) {
		// ConcurrentMap.remove(key, value) removes the entry only if intraIp is currently mapped
		// to exactly interIp.
		serverMapping.remove(intraIp, interIp);
	}
	
	/**
	 * 取消所有的接入服务映射
	 * 
	 * @throws Exception
	 */
	public static void resetServerMapping() throws Exception {
		if (!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
			ICache cache = null;
			try {
				cache = CacheFactory.getCache("pushServer_route");
				// Overwrites the whole shared mapping with an empty map.
				cache.put("intra_router", new HashMap<String, String>());
			} finally {
				if (cache != null) {
					try {
						cache.close();
					} catch (Exception e) {
						log.error("关闭redis连接出错", e);
					}
				}
			}
		} else {
			// Deletes each node named in the local mapping from zookeeper. The local map itself is
			// not cleared here.
			IZkClient client = ZkClientFactory
					.getZkClient("push");
			Map<String, String> serverMapping = LoadBalanceManager
					.getServerMapping();
			for (Map.Entry<String, String> mappingEntry : serverMapping
					.entrySet()) {
				client.delete(OperType.ServerMapping, mappingEntry.getKey());
			}
		}
	}

	/**
	 * 注册推送服务路由ip
	 * 
	 * @param intraIp
	 * @param interIp
	 * @throws Exception
	 */
	public static void registerPushServerRouter(String intraIp, String interIp)
			throws Exception {
		// Both IPs are required before anything is written.
		if (StringUtil.isEmpty(intraIp)) {
			throw new Exception("intraHost为空");
		}
		if (StringUtil.isEmpty(interIp)) {
			throw new Exception("interHost为空");
		}
		if ("zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
			IZkClient client = ZkClientFactory
					.getZkClient("push");
			client.setValue(OperType.ServerMapping, intraIp, interIp);
		} else {
			ICache cache = null;
			try {
				cache = CacheFactory.getCache("pushServer_route");
				Map<String, String> router = null;
				if (cache.keyExists("intra_router")) {
					router = (Map<String, String>) cache.get("intra_router");
				}
				if (router == null) {
					router = new HashMap<String, String>();
				}
				// Reads the whole shared map, adds one entry and writes the whole map back. An
				// existing intraIp is overwritten.
				router.put(intraIp, interIp);

				cache.put("intra_router", router);
			} finally {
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
	 * 移除接入服务ip映射
	 * 
	 * @param intraIp
	 * @param interIp
	 * @throws Exception
	 */
	public static void unregisterPushServerRouter(String intraIp, String interIp)
			throws Exception {
		if (StringUtil.isEmpty(intraIp)) {
			throw new Exception("intraHost为空");
		}
		// Only intraIp is used for removal. interIp is ignored.
		if ("zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
			IZkClient client = ZkClientFactory
					.getZkClient("push");
			client.delete(OperType.ServerMapping, intraIp);
		} else {
			ICache cache = null;
			try {
				cache = CacheFactory.getCache("pushServer_route");
				Map<String, String> router = null;
				if (cache.keyExists("intra_router")) {
					router = (Map<String, String>) cache.get("intra_router");
				}
				// The map is written back only when something was actually removed.
				if (router != null && router.containsKey(intraIp)) {
					router.remove(intraIp);
					cache.put("intra_router", router);
				}
			} finally {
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
	 * 更新接入服务连接了多少客户端数
	 */
	private static List<Map<String, String>> updateClientNum(
			List<Map<String, String>> pushServerList) {
		if (loadBalanceType.name().equalsIgnoreCase(
				LoadBalanceType.LeastConnections.name())) {
			for (Map<String, String> pushServerMap : pushServerList) {
				// 得到接入主机地址
				InetSocketAddress address = new InetSocketAddress(
						pushServerMap.get("host"),
						Integer.valueOf(pushServerMap.get("mqttPort")));

				ICache serverCache = null;
				try {
					// 找到该服务的连接数
					serverCache = CacheFactory.getCache("pushServer_route");
					StringBuffer key = new StringBuffer();
					key.append(address.getAddress().getHostAddress())
							.append(":").append(address.getPort()).append(":")
							.append("clientNum");
					// The client count is stored in the cache as an Integer, while the maximum is
					// stored as a String, and the casts follow those types.
					int clientNum = serverCache.get(key.toString()) == null ? 0
							: (Integer) serverCache.get(key.toString());

					// 找到该服务的最大客户端连接数
					StringBuffer maxKey = new StringBuffer();
					maxKey.append(address.getAddress().getHostAddress())
							.append(":").append(address.getPort()).append(":")
							.append("maxClientNum");
					String strMaxClientNum = serverCache.get(maxKey.toString()) == null ? "100"
							: (String) serverCache.get(maxKey.toString());

					// The maps are changed in place, and the same list is returned. If the cache
					// read fails, a map keeps its earlier values.
					pushServerMap.put("clientNum", String.valueOf(clientNum));
					pushServerMap.put("updateClientNum", "true");
					pushServerMap.put("maxClientNum", strMaxClientNum);
				} catch (Exception e) {
					log.error("从缓存中获取客户连接数出错：", e);
				} finally {
					if (serverCache != null) {
						try {
							serverCache.close();
						} catch (Exception e) {
							log.error("关闭redis连接出错", e);
						}
					}
				}
			}
		}
		return pushServerList;
	}

	/**
	 * A later call replaces the previous callback, and passing null turns the callback off.
	 */
	public static void setIpuOverLimitCallBack(IpuOverLimitCallBack callback) {
		LoadBalanceManager.callback = callback;
	}

	/**
	 * 检查该服务连接的客户端是否超过最大连接数，如果超过，使用客户端自行定义的回调
	 * 
	 * @param address
	 */
	private static void checkOverLimit(InetSocketAddress address) {
		// Uses the counts held in the list maps at the last refresh, not live values from the
		// cache.
		if (loadBalanceType.name().equalsIgnoreCase(
				LoadBalanceType.LeastConnections.name())) {
			for (Map<String, String> pushServerMap : pushServerList) {
				// 匹配当前接入主机地址
				if (pushServerMap.get("host").equalsIgnoreCase(
						address.getAddress().getHostAddress())
						&& pushServerMap.get("mqttPort").equalsIgnoreCase(
								String.valueOf(address.getPort()))) {
					String strClientNum = pushServerMap.get("clientNum");
					String strMaxClientNum = pushServerMap.get("maxClientNum");

					// For example, clientNum "120" and maxClientNum "100" give 120 >= 100, so the
					// server is logged and the callback is called with (address, 120, 100).
					if (!StringUtil.isEmpty(strClientNum)
							&& !StringUtil.isEmpty(strMaxClientNum)
							&& (Integer.valueOf(strClientNum).intValue() >= Integer
									.valueOf(strMaxClientNum).intValue())) {
						log.error("获取到接入服务，当前接入服务:" + address + "客户连接数为["
								+ strClientNum + "]，已经达到或超过系统设置！");
						// 执行用户自定义的回调
						if (callback != null) {
							callback.overLimit(address, Integer
									.valueOf(strClientNum), Integer
									.valueOf(strMaxClientNum));
						}
					}
				}
			}
		}
	}
}
