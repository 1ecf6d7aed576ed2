/*
 * Quartz job whose every firing runs one MQTT detection round through ServerDetectManager.
 */
package com.ai.ipu.push.mgmt.b;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;

/**
 * 定时侦测接入服务
 */
public class a implements Job {

	public void execute(JobExecutionContext context) {
		ServerDetectManager.executeDetectByMqtt();
	}
}
