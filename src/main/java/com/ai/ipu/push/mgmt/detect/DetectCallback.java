/*
 * Receives the outcome of one probe; each detector shown calls exactly one of these methods per
 * probe.
 */
package com.ai.ipu.push.mgmt.detect;

/**
 * 探测结果回调
 */
public interface DetectCallback {

	void onSuccess(String result);

	void onFailure(Throwable e);
}
