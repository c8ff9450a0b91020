/*
 * Checks the messages and levels that LoggerThreadListener writes, using a dynamic-proxy Logger
 * that records each call as its method name followed by its arguments. ThreadExecutionState values
 * are built by hand with id 7 and chosen start and end times, so durations are exact. Each test
 * compares the recorded calls, in order, against the expected level and text, with the threshold
 * deciding between debug and warn.
 */
package com.hp.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.util.concurrent.ThreadMonitor.ThreadExecutionState;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.measure.Measurable;
import javax.measure.Measure;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;

import org.junit.Test;
import org.slf4j.Logger;

public class LoggerThreadListenerTest {

	private static final Measurable<Duration> THRESHOLD = Measure.valueOf(5L, SI.SECOND);

	/** What was logged: the method's name and message, then the throwable if one was given. */
	private final List<List<Object>> logged = new ArrayList<List<Object>>();
	/**
	 * Every Logger call, whatever its level, becomes one entry, so the tests see both the level
	 * chosen and the exact arguments.
	 */
	private final Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
			(proxy, method, args) -> {
				List<Object> entry = new ArrayList<Object>();
				entry.add(method.getName());
				entry.addAll(Arrays.asList(args));
				this.logged.add(entry);
				return null;
			});
	private final NamedRunnable task = new NamedRunnable("scan", () -> { });

	private static ThreadExecutionState state(Object task, long startTime, long endTime) {
		// The id shows in messages right after the prefix, as in pre-7.
		ThreadExecutionState state = new ThreadExecutionState(7, task);
		state.setStartTime(new Date(startTime));
		state.setEndTime(new Date(endTime));
		return state;
	}

	private void assertLogged(Object... entry) {
		// Removes the oldest entry, so assertions must follow the order in which the listener
		// logged.
		assertEquals(Arrays.asList(entry), this.logged.remove(0));
	}

	@Test
	public void eventsAreLoggedWithPrefixIdAndName() {
		LoggerThreadListener listener = new LoggerThreadListener("pre-", this.logger, THRESHOLD);
		Exception failure = new Exception("broken");
		Runnable anonymous = new Runnable() {
			@Override
			public void run() {
			}
		};

		listener.started(state(this.task, 0, 1));
		// A 1500 ms run against a 1 s period: the expected message gives the duration in
		// milliseconds and the period in the unit it was given in.
		listener.overlapped(state(this.task, 0, 1500), Measure.valueOf(1L, SI.SECOND));
		listener.failed(state(anonymous, 0, 1), failure);

		assertLogged("debug", "pre-7 thread 'scan' started");
		assertLogged("warn", "pre-7 thread 'scan' finished on 1500 ms but it is scheduled at a fixed rate with period of 1 s");
		// A task without a name is logged under its class name, and the failure is passed as the
		// last argument, after the message.
		assertLogged("error", "pre-7 thread '" + anonymous.getClass().getName() + "' failed", failure);
	}

	@Test
	public void durationsFromTheThresholdOnAreWarnings() {
		LoggerThreadListener listener = new LoggerThreadListener("pre-", this.logger, THRESHOLD);
		long now = System.currentTimeMillis();

		// 5000 ms equals the 5 s threshold and gives a warning; 4999 ms is one below it and stays
		// at debug.
		listener.finished(state(this.task, 0, 5000));
		listener.finished(state(this.task, 0, 4999));
		// A task started 60 s ago, against a 5 s threshold, gives a warning after the count line.
		// Its elapsed time depends on the clock, so only the start of that message is compared.
		listener.executing(Collections.singletonList(state(this.task, now - 60000, now)));

		assertLogged("warn", "pre-7 thread 'scan' finished on 5000 ms");
		assertLogged("debug", "pre-7 thread 'scan' finished on 4999 ms");
		assertLogged("debug", "pre-0 number of threads in execution: 1");
		assertEquals("warn", this.logged.get(0).get(0));
		assertTrue(this.logged.get(0).get(1).toString().startsWith("pre-7 thread 'scan' has been in execution for "));
	}

	@Test
	public void withoutThresholdEverythingButFailuresIsDebug() {
		// A null threshold keeps even a 5000 ms run and a long execution at debug.
		LoggerThreadListener listener = new LoggerThreadListener("pre-", this.logger, null);

		listener.finished(state(this.task, 0, 5000));
		listener.executing(Collections.singletonList(state(this.task, 0, 1)));

		assertLogged("debug", "pre-7 thread 'scan' finished on 5000 ms");
		assertLogged("debug", "pre-0 number of threads in execution: 1");
		assertEquals("debug", this.logged.get(0).get(0));
	}

}
