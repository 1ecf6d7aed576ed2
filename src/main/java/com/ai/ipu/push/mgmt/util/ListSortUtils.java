package com.ai.ipu.push.mgmt.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ListSortUtils {

	/**
	 * A sorted copy of the list, so that the same maps in another order give the same list.
	 */
	public static List<Map<String, String>> mapSortUtils(List<Map<String, String>> list) {
		List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(list);
		sorted.sort(Comparator.comparing(map -> new TreeMap<String, String>(map).toString()));
		return sorted;
	}
}
