/*
 * Wires a two-thread scheduled pool into a DefaultThreadExecutor and wraps it in a ThreadMonitor
 * that reports to a LoggerThreadListener. It then submits three tasks, so the log shows a start
 * and finish, a failure, and slow fixed-rate runs. The listener threshold and the monitor's last
 * argument are both 100 ms.
 */
package com.hp.util.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.measure.Measure;
import javax.measure.unit.SI;

import org.slf4j.LoggerFactory;

/**
 * The README's example: a thread monitor that logs the tasks it runs on a small pool.
 */
public class ThreadMonitorExample {

	/**
	 * Runs a named task, a failing one and a slow periodic one, then cancels the last and shuts the pool down.
	 * @param args Not used
	 * @throws InterruptedException if interrupted while the periodic task runs
	 */
	public static void main(String[] args) throws InterruptedException {
		ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);
		LoggerThreadListener listener = new LoggerThreadListener("example-", LoggerFactory.getLogger(ThreadMonitorExample.class),
				Measure.valueOf(100L, SI.MILLI(SI.SECOND)));
		ThreadMonitor monitor = new ThreadMonitor(new DefaultThreadExecutor(pool), listener, Measure.valueOf(100L, SI.MILLI(SI.SECOND)));

		monitor.submit(new NamedRunnable("greeting", () -> { }));
		monitor.submit((Runnable) () -> {
			throw new IllegalStateException("this task fails");
		});
		// Each tick parks for 150 ms, which is over the 100 ms threshold but under its 200 ms
		// period.
		ScheduledFuture<?> ticks = monitor.scheduleAtFixedRate(new NamedRunnable("tick", () -> LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(150))),
				Measure.valueOf(0L, SI.SECOND), Measure.valueOf(200L, SI.MILLI(SI.SECOND)));

		// About 700 ms lets several ticks run before the periodic task is cancelled and the pool
		// shut down.
		Thread.sleep(700);
		ticks.cancel(false);
		pool.shutdown();
	}

}
