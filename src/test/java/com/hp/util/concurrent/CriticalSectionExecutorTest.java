/*
 * Tests the CriticalSectionExecutor implementations by holding sections open on other threads with
 * latches, then checking through a short timeout whether another caller can get in. The semaphore
 * executor is checked against its permit count. The read-write pair is checked for sharing among
 * readers and for a writer excluding them. Both kinds are checked for failures: procedure
 * exceptions and interruptions come back wrapped, and the section is released afterwards.
 */
package com.hp.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.measure.Measurable;
import javax.measure.Measure;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;

import org.junit.Test;

public class CriticalSectionExecutorTest {

	/**
	 * SHORT is the wait that must expire while the section is held. LONG bounds a wait that must
	 * succeed once the section is free, so a slow machine does not fail the test.
	 */
	private static final Measurable<Duration> SHORT = Measure.valueOf(50L, SI.MILLI(SI.SECOND));
	private static final Measurable<Duration> LONG = Measure.valueOf(10L, SI.SECOND);

	/**
	 * Enters the executor on a new thread and stays inside until release is counted down.
	 */
	private static Thread enter(final CriticalSectionExecutor executor, final CountDownLatch entered, final CountDownLatch release) {
		// The outer lambda is the thread's Runnable and the inner one an Instruction run inside
		// the section, so the thread holds the section for as long as it waits on release.
		Thread thread = new Thread(() -> executor.execute(() -> {
			entered.countDown();
			try {
				// A bounded wait, so a failing test cannot leave the thread inside the section for
				// good.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}));
		thread.start();
		return thread;
	}

	private static void assertTimesOut(CriticalSectionExecutor executor) {
		try {
			// The body fails the test if it is ever entered; with the section held, the call must
			// throw before running it.
			executor.execute(() -> fail("the section must not be entered"), SHORT);
			fail("TimeoutException expected");
		} catch (TimeoutException e) {
			assertEquals("Expired timeout", e.getMessage());
		}
	}

	/**
	 * Lets the given number of callers inside at once, then checks that the waiting executor cannot get in until
	 * they leave.
	 */
	private static void assertWaitsFor(CriticalSectionExecutor inside, int callers, CriticalSectionExecutor waiting) throws Exception {
		CountDownLatch entered = new CountDownLatch(callers);
		CountDownLatch release = new CountDownLatch(1);
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < callers; i++) {
			threads.add(enter(inside, entered, release));
		}
		// All callers must be inside at once before the waiting executor is tried; with 2 permits
		// and 2 callers, this fills the semaphore.
		assertTrue(entered.await(10, TimeUnit.SECONDS));

		assertTimesOut(waiting);

		// Every caller is released and joined so all have left; only then must the waiting
		// executor get in within LONG.
		release.countDown();
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals("in", waiting.execute(() -> "in", LONG));
	}

	@Test
	public void semaphoreAdmitsNoMoreThanItsPermits() throws Exception {
		SemaphoreCriticalSectionExecutor executor = new SemaphoreCriticalSectionExecutor(2);
		assertWaitsFor(executor, 2, executor);
	}

	@Test(expected = IllegalArgumentException.class)
	public void semaphoreRefusesNoPermits() {
		new SemaphoreCriticalSectionExecutor(0);
	}

	@Test
	public void readersShareTheSectionAndAWriterWaitsForThem() throws Exception {
		ReadWriteCriticalSectionExecutor executor = new ReadWriteCriticalSectionExecutor();
		assertWaitsFor(executor.getReadExecutor(), 2, executor.getWriteExecutor());
	}

	@Test
	public void readersWaitForAWriter() throws Exception {
		ReadWriteCriticalSectionExecutor executor = new ReadWriteCriticalSectionExecutor();
		assertWaitsFor(executor.getWriteExecutor(), 1, executor.getReadExecutor());
	}

	@Test
	public void failuresComeBackUncheckedAndReleaseTheSection() throws Exception {
		// Each of these admits one caller at a time, so a section still held after a failure would
		// block the final enter.
		CriticalSectionExecutor[] executors = {new SemaphoreCriticalSectionExecutor(1), new ReadWriteCriticalSectionExecutor().getWriteExecutor()};
		for (CriticalSectionExecutor executor : executors) {
			IOException failure = new IOException("disk");
			try {
				executor.execute(() -> {
					throw failure;
				}, null);
				fail("RuntimeException expected");
			} catch (RuntimeException e) {
				assertSame(failure, e.getCause());
			}

			// The flag is set before the call, so the untimed wait to get in is interrupted and
			// must come back as a RuntimeException caused by InterruptedException.
			Thread.currentThread().interrupt();
			try {
				executor.execute(() -> fail("the section must not be entered"));
				fail("RuntimeException expected");
			} catch (RuntimeException e) {
				assertTrue(e.getCause() instanceof InterruptedException);
			}

			// Entered from another thread, so a lock still held by this one would block it.
			CountDownLatch entered = new CountDownLatch(1);
			// A latch of zero lets the entering thread leave at once. The bounded join keeps the
			// test from hanging, and the count shows whether the thread got in.
			enter(executor, entered, new CountDownLatch(0)).join(10000);
			assertEquals(0, entered.getCount());
		}
	}

}
