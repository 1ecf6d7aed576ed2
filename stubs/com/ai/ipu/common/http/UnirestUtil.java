package com.ai.ipu.common.http;

import java.util.Map;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;

/**
 * Stand-in for the framework's HTTP helper (outside code): hands the call on to Unirest.
 */
public class UnirestUtil {

	/**
	 * Posts the parameters as a form; the callback gets the answer.
	 */
	public static void requestByPostAsync(String url, Map<String, Object> params, Callback<String> callback) {
		Unirest.post(url).fields(params).asStringAsync(callback);
	}
}
