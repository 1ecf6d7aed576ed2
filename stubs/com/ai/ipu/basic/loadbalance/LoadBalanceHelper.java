package com.ai.ipu.basic.loadbalance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's load balancer (outside code): round robin over the addresses, or
 * the address with the fewest clients. Each pick counts one more client for the picked address.
 */
public class LoadBalanceHelper<T> {

	public enum LoadBalanceType {
		RoundRobin, LeastConnections
	}

	private final LoadBalanceType loadBalanceType;
	// address -> clients counted for it
	private final Map<T, Integer> balanceMap = new ConcurrentHashMap<T, Integer>();
	// the addresses in the order they were given
	private final List<T> addresses = new ArrayList<T>();
	private int next = 0;

	public LoadBalanceHelper(LoadBalanceType loadBalanceType, List<T> addresses) {
		this.loadBalanceType = loadBalanceType;
		for (T address : addresses) {
			if (!balanceMap.containsKey(address)) {
				balanceMap.put(address, 0);
				this.addresses.add(address);
			}
		}
	}

	public LoadBalanceHelper(LoadBalanceType loadBalanceType, Map<T, Integer> balanceMap) {
		this.loadBalanceType = loadBalanceType;
		this.balanceMap.putAll(balanceMap);
		this.addresses.addAll(balanceMap.keySet());
	}

	/**
	 * Picks the address for a client; null when there is none.
	 */
	public synchronized T getAddresses(String clientId) {
		if (addresses.isEmpty()) {
			return null;
		}
		T address = addresses.get(next);
		if (loadBalanceType == LoadBalanceType.LeastConnections) {
			for (T candidate : addresses) {
				if (balanceMap.get(candidate) < balanceMap.get(address)) {
					address = candidate;
				}
			}
		} else {
			next = (next + 1) % addresses.size();
		}
		balanceMap.put(address, balanceMap.get(address) + 1);
		return address;
	}

	public Map<T, Integer> getBalanceMap() {
		return balanceMap;
	}
}
