/*
 * Registers a job class with the shared default Quartz scheduler under one name, used for both the
 * job and its cron trigger, then starts the scheduler.
 */
package com.ai.ipu.push.mgmt.b;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 定时任务调度
 */
public class b {

	/**
	 * Schedules the job class under the name on the Quartz cron expression.
	 */
	public static void a(String name, Class<? extends Job> jobClass, String cron) throws Exception {
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		scheduler.scheduleJob(JobBuilder.newJob(jobClass).withIdentity(name).build(),
				TriggerBuilder.newTrigger().withIdentity(name)
						.withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
		// No job fires until the scheduler is started.
		scheduler.start();
	}
}
