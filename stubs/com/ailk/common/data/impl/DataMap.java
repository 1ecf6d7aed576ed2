package com.ailk.common.data.impl;

import java.util.HashMap;

import org.json.JSONObject;

import com.ailk.common.data.IData;

/**
 * Stand-in for the framework's data map (outside code): a map whose text is JSON.
 */
public class DataMap extends HashMap<String, Object> implements IData {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return new JSONObject(this).toString();
	}
}
