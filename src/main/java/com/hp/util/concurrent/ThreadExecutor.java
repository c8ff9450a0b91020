package com.hp.util.concurrent;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;

import javax.measure.Measurable;
import javax.measure.quantity.Duration;

/**
 * Executor that adds scheduling to plain submission. Durations are Measurable<Duration>, so
 * callers pick any unit. Fixed rate and fixed delay differ in when the next run starts: with a 10
 * s period or delay and a run taking 4 s, fixed rate starts runs at 0, 10 and 20 s, while fixed
 * delay starts them at 0, 14 and 28 s. A fixed-rate run longer than its period does not shift the
 * plan; ThreadMonitor reports such runs through ThreadListener.overlapped. ThreadMonitor
 * implements this interface by wrapping another ThreadExecutor and forwarding every call to it.
 */
public interface ThreadExecutor extends CallableExecutor, RunnableExecutor {

	/**
	 * Submits a periodic action that becomes enabled after the given delay. Subsequently the task is re-enabled every given period.
	 * Task is executed after the initial delay. Next executions even if overlapping are planned considering its "theoretical" start times.
	 * They are not affected by actual duration. 
	 * @param task The task to submit - not null
	 * @param initialDelay The initial delay to wait before first execution - not null
	 * @param period The period that the task should be re-executed - not null. Must be greater than zero
	 * @return The created future, which can be used to cancel the task. It is not null
	 * @throws NullPointerException if task, initialDelay or period is null
	 */
	ScheduledFuture<?> scheduleAtFixedRate(Runnable task, Measurable<Duration> initialDelay, Measurable<Duration> period);


	/**
	 * Submits a periodic action that becomes enabled at the given initial time. Subsequently the task is re-enabled every given period.
	 * Task is executed after the initial delay. Next executions even if overlapping are planned considering its "theoretical" start times.
	 * They are not affected by actual duration. 
	 * @param task The task to submit - not null
	 * @param initialTime The initial time the task should be executed for the first time - not null
	 * @param period The period that the task should be re-executed - not null. Must be greater than zero
	 * @return The created future, which can be used to cancel the task. It is not null
	 * @throws NullPointerException if task, initialTime or period is null
	 * @throws IllegalArgumentException if initial date is in the past. Being in the past means that is previous to the current system time
	 */
	ScheduledFuture<?> scheduleAtFixedRate(Runnable task, Date initialTime, Measurable<Duration> period) throws IllegalArgumentException;
	

	/**
	 * Submits a periodic action that becomes enabled at the first time after the initial delay expires. Subsequently, 
	 * the task becomes enabled again delay amount of time after the previous execution finishes. Task is executed after the initial delay.
	 * If overlapping is present next executions are planned considering they start at the expected next start time.
	 * @param task The task to submit - not null
	 * @param initialDelay The initial delay to wait before first execution - not null
	 * @param delay The delay to wait after a previous execution finishes for the next one to start. The time wait begins when the previous execution finishes - not null. Must be greater than zero
	 * @return The created future, which can be used to cancel the task. It is not null
	 * @throws NullPointerException if task, initialDelay or delay is null
	 */
	ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Measurable<Duration> initialDelay, Measurable<Duration> delay);


	/**
	 * Creates and executes a one-shot action that becomes enabled after the given delay minus the time needed for the scheduling.
	 * @param task The task to submit - not null
	 * @param delay The delay after which the task should be executed - not null. It should be greater or equal to zero
	 * @return The created future, which can be used to cancel the task. It is not null
	 * @throws NullPointerException if task or delay are null
	 */	
	ScheduledFuture<?> schedule(Runnable task, Measurable<Duration> delay);

	
	/**
	 * Creates and executes a ScheduledFuture that becomes enabled after the given delay minus the time needed for the scheduling.
	 * @param task The task to submit - not null
	 * @param delay The delay after which the task should be executed - not null. It should be greater or equal to zero
	 * @return ScheduledFuture for pending result of the task - not null
	 * @throws NullPointerException if task or delay are null
	 */
	<T> ScheduledFuture<T> schedule(Callable<T> task, Measurable<Duration> delay);


}
