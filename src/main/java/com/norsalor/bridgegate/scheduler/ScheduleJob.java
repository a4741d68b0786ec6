package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * The Quartz job of every schedule: when its trigger fires, the job's key (the schedule's key
 * string) is queued for lookup, which queues the schedule's workflows. Quartz threads only queue.
 */
public class ScheduleJob implements Job {

	public void execute(JobExecutionContext context) {
		Scheduler.fired(context.getJobDetail().getKey(), context.getFireTime(), context.getNextFireTime());
		SchedulerThreadQueue.addToWaitingToQueue(context.getJobDetail().getKey());
	}
}
