/*
 * Probes a URL with a blocking GET. Any answer, whatever its status, passes its body to onSuccess,
 * and only an exception goes to onFailure.
 */
package com.ai.ipu.push.mgmt.detect.a;

import com.ai.ipu.push.mgmt.detect.DetectCallback;
import com.mashape.unirest.http.Unirest;

/**
 * HTTP探测：任何HTTP应答都算成功
 */
public class HttpDetector {

	public void detect(String url, DetectCallback callback) {
		String result;
		try {
			result = Unirest.get(url).asString().getBody();
		} catch (Exception e) {
			callback.onFailure(e);
			return;
		}
		callback.onSuccess(result);
	}
}
