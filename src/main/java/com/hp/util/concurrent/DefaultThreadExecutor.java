/*
 * Checks each task and duration for null, converts every Measurable duration to whole
 * milliseconds, and passes the call to the wrapped ScheduledExecutorService, returning that
 * service's future unchanged. The only state is the wrapped service, so every behaviour other than
 * the argument checks comes from it. The start-time variant first turns an absolute Date into a
 * delay measured from the current clock, then schedules it the same way as the delay variant.
 */
package com.hp.util.concurrent;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.measure.Measurable;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;

/**
 * Thread executor that hands every task on to a java.util.concurrent.ScheduledExecutorService. The caller creates
 * the service and shuts it down.
 * 
 */
public class DefaultThreadExecutor implements ThreadExecutor {

	/**
	 * Receives every call; no method here shuts it down, so its lifecycle stays with whoever
	 * passed it in.
	 */
	private final ScheduledExecutorService executorService;

	/**
	 * Constructor
	 * @param executorService The service that executes the tasks - not null
	 * @throws NullPointerException if executorService is null
	 */
	public DefaultThreadExecutor(ScheduledExecutorService executorService) {
		// Checked here so that a missing service fails at construction rather than at the first
		// submit.
		if (executorService == null) {
			throw new NullPointerException("executorService cannot be null");
		}
		this.executorService = executorService;
	}


	@Override
	public Future<?> submit(Runnable task) {
		// Rejected before delegation, so the message names the argument whatever the service would
		// do with null.
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		return this.executorService.submit(task);
	}


	@Override
	public <T> Future<T> submit(Callable<T> task) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		return this.executorService.submit(task);
	}


	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, Measurable<Duration> initialDelay, Measurable<Duration> period) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		if (initialDelay == null) {
			throw new NullPointerException("initialDelay cannot be null");
		}
		if (period == null) {
			throw new NullPointerException("period cannot be null");
		}
		// Both durations go through the same conversion, so the service only ever sees millisecond
		// values.
		return this.executorService.scheduleAtFixedRate(task, toMilliseconds(initialDelay), toMilliseconds(period), TimeUnit.MILLISECONDS);
	}


	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, Date initialTime, Measurable<Duration> period) throws IllegalArgumentException {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		if (initialTime == null) {
			throw new NullPointerException("initialTime cannot be null");
		}
		if (period == null) {
			throw new NullPointerException("period cannot be null");
		}
		// Taken against the wall clock at call time; for example, a Date 200 ms ahead gives an
		// initial delay of about 200 ms. After this point the schedule depends only on that delay,
		// not on the Date.
		long initialDelay = initialTime.getTime() - System.currentTimeMillis();
		// A Date equal to the current time gives a delay of exactly zero, which is still accepted;
		// only a strictly earlier time is refused.
		if (initialDelay < 0) {
			throw new IllegalArgumentException("initialTime cannot be in the past");
		}
		return this.executorService.scheduleAtFixedRate(task, initialDelay, toMilliseconds(period), TimeUnit.MILLISECONDS);
	}


	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Measurable<Duration> initialDelay, Measurable<Duration> delay) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		if (initialDelay == null) {
			throw new NullPointerException("initialDelay cannot be null");
		}
		if (delay == null) {
			throw new NullPointerException("delay cannot be null");
		}
		// With a fixed delay, each wait is counted from the end of the previous run rather than
		// from its start, unlike scheduleAtFixedRate.
		return this.executorService.scheduleWithFixedDelay(task, toMilliseconds(initialDelay), toMilliseconds(delay), TimeUnit.MILLISECONDS);
	}


	@Override
	public ScheduledFuture<?> schedule(Runnable task, Measurable<Duration> delay) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		if (delay == null) {
			throw new NullPointerException("delay cannot be null");
		}
		return this.executorService.schedule(task, toMilliseconds(delay), TimeUnit.MILLISECONDS);
	}


	@Override
	public <T> ScheduledFuture<T> schedule(Callable<T> task, Measurable<Duration> delay) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		if (delay == null) {
			throw new NullPointerException("delay cannot be null");
		}
		return this.executorService.schedule(task, toMilliseconds(delay), TimeUnit.MILLISECONDS);
	}


	/**
	 * Whole milliseconds, as SemaphoreCriticalSectionExecutor converts its timeouts.
	 */
	private static long toMilliseconds(Measurable<Duration> duration) {
		return duration.longValue(SI.MILLI(SI.SECOND));
	}

}
