/*
 * Tests ThreadMonitor against a real four-thread scheduled pool. The ThreadListener turns each
 * event into a Received entry in one blocking queue and copies each executing report into a second
 * queue. Tests submit or schedule tasks through the monitor, then read events back with bounded
 * polls, matching each event to its task by identity, because events of earlier tasks may still
 * arrive. occupyPool holds every pool thread so that tasks are registered before they run,
 * onExecuting lets a test pause the monitor inside a report, and the pool is shut down after every
 * test.
 */
package com.hp.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.util.concurrent.ThreadMonitor.ThreadExecutionState;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.measure.Measurable;
import javax.measure.Measure;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;

import org.junit.After;
import org.junit.Test;

public class ThreadMonitorTest {

	private static final Measurable<Duration> NO_DELAY = Measure.valueOf(0L, SI.MILLI(SI.SECOND));
	/**
	 * Short, so periodic tests see two runs quickly; HOUR keeps a fixed-delay task from running a
	 * second time during a test.
	 */
	private static final Measurable<Duration> PERIOD = Measure.valueOf(20L, SI.MILLI(SI.SECOND));
	private static final Measurable<Duration> HOUR = Measure.valueOf(3600L, SI.SECOND);

	/**
	 * One event the listener received: its name, state and failure.
	 */
	private static class Received {
		final String event;
		final ThreadExecutionState state;
		final Exception failure;

		Received(String event, ThreadExecutionState state, Exception failure) {
			this.event = event;
			this.state = state;
			this.failure = failure;
		}
	}

	/**
	 * Listener calls from pool threads only add to these queues, and tests take from them with a
	 * 10 s timeout.
	 */
	private final BlockingQueue<Received> received = new LinkedBlockingQueue<Received>();
	private final BlockingQueue<Collection<ThreadExecutionState>> executing = new LinkedBlockingQueue<Collection<ThreadExecutionState>>();
	/**
	 * Runs on the monitor's thread after each executing report.
	 */
	private volatile Runnable onExecuting = () -> { };
	private final ThreadMonitor.ThreadListener listener = new ThreadMonitor.ThreadListener() {
		@Override
		public void started(ThreadExecutionState state) {
			ThreadMonitorTest.this.received.add(new Received("started", state, null));
		}

		@Override
		public void finished(ThreadExecutionState state) {
			ThreadMonitorTest.this.received.add(new Received("finished", state, null));
		}

		@Override
		public void executing(Collection<ThreadExecutionState> states) {
			// Copied, so the test keeps the report's contents as they were at the time of the
			// call.
			ThreadMonitorTest.this.executing.add(new ArrayList<ThreadExecutionState>(states));
			ThreadMonitorTest.this.onExecuting.run();
		}

		@Override
		public void overlapped(ThreadExecutionState state, Measurable<Duration> period) {
			ThreadMonitorTest.this.received.add(new Received("overlapped", state, null));
		}

		@Override
		public void failed(ThreadExecutionState state, Exception failure) {
			ThreadMonitorTest.this.received.add(new Received("failed", state, failure));
		}
	};
	private static final int POOL_SIZE = 4;

	private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(POOL_SIZE);
	/**
	 * Tests that read executing reports build their own monitor with PERIOD as the last argument
	 * instead of null.
	 */
	private final ThreadMonitor monitor = new ThreadMonitor(new DefaultThreadExecutor(this.pool), this.listener, null);

	@After
	public void shutDown() {
		// shutdownNow interrupts tasks still waiting on latches, so a failed test does not leave
		// pool threads blocked.
		this.pool.shutdownNow();
	}

	/**
	 * Keeps every pool thread busy until the returned latch is counted down, so that the monitor registers the tasks
	 * given meanwhile before they run.
	 */
	private CountDownLatch occupyPool() throws InterruptedException {
		// Each blocker counts down once it runs, so busy reaching zero proves all four threads are
		// taken; they return when gate is counted down, or after 10 s.
		final CountDownLatch busy = new CountDownLatch(POOL_SIZE);
		final CountDownLatch gate = new CountDownLatch(1);
		for (int i = 0; i < POOL_SIZE; i++) {
			this.pool.submit(() -> {
				busy.countDown();
				return gate.await(10, TimeUnit.SECONDS);
			});
		}
		assertTrue(busy.await(10, TimeUnit.SECONDS));
		return gate;
	}

	/**
	 * Takes the next event of the given task, passing over those of earlier tasks that still run.
	 */
	private Received next(String event, Object task) throws InterruptedException {
		Received next;
		do {
			// Events of other tasks are passed over; if none of this task's events arrives within
			// 10 s, the test fails and names the event.
			next = this.received.poll(10, TimeUnit.SECONDS);
			assertNotNull("no " + event + " event", next);
		} while (next.state.getThread() != task);
		// Only the task's first event is compared, so its events must arrive in the order they are
		// asked for.
		assertEquals(event, next.event);
		return next;
	}

	/**
	 * Checks the started and finished events of one successful run.
	 */
	private ThreadExecutionState nextRun(Object task) throws InterruptedException {
		ThreadExecutionState state = next("started", task).state;
		// Started and finished must carry the same state object, which by then holds a duration.
		assertSame(state, next("finished", task).state);
		assertNotNull(state.getDuration());
		return state;
	}

	private void assertFails(Future<?> future, Object task, Exception failure) throws InterruptedException {
		try {
			// Waits at most 10 s, so a task that never ends fails the test instead of hanging it.
			future.get(10, TimeUnit.SECONDS);
			fail("the task's failure must reach its future");
		} catch (ExecutionException e) {
			assertSame(failure, e.getCause());
		} catch (java.util.concurrent.TimeoutException e) {
			fail("the task did not end");
		}
		next("started", task);
		assertSame(failure, next("failed", task).failure);
	}

	@Test
	public void submittedAndScheduledTasksAreReported() throws Exception {
		Runnable runnable = () -> { };
		Callable<String> callable = () -> "done";

		this.monitor.submit(runnable).get(10, TimeUnit.SECONDS);
		nextRun(runnable);
		assertEquals("done", this.monitor.submit(callable).get(10, TimeUnit.SECONDS));
		nextRun(callable);
		this.monitor.schedule(runnable, NO_DELAY).get(10, TimeUnit.SECONDS);
		nextRun(runnable);
		assertEquals("done", this.monitor.schedule(callable, NO_DELAY).get(10, TimeUnit.SECONDS));
		nextRun(callable);
	}

	@Test
	public void failingTasksAreReportedAsFailed() throws Exception {
		final IllegalStateException runtimeFailure = new IllegalStateException("broken");
		final Exception failure = new Exception("broken");
		Runnable runnable = () -> {
			throw runtimeFailure;
		};
		Callable<String> callable = () -> {
			throw failure;
		};

		// A Runnable's runtime exception does not reach this future: get returns normally, and the
		// failure is seen only through the listener.
		this.monitor.submit(runnable).get(10, TimeUnit.SECONDS);
		next("started", runnable);
		assertSame(runtimeFailure, next("failed", runnable).failure);
		// A Callable's checked failure reaches the future as the cause of an ExecutionException,
		// and reaches the listener as the same object.
		assertFails(this.monitor.submit(callable), callable, failure);
		assertFails(this.monitor.schedule(callable, NO_DELAY), callable, failure);
	}

	/**
	 * Schedules a task that runs twice, and checks that each run is reported.
	 */
	private ThreadExecutionState[] runTwice(Function<Runnable, Future<?>> schedule) throws InterruptedException {
		final CountDownLatch runs = new CountDownLatch(2);
		Runnable task = runs::countDown;
		Future<?> future = schedule.apply(task);
		// Cancelled only after two runs, so that nextRun finds both; cancel(false) lets a run
		// already in progress finish.
		assertTrue(runs.await(10, TimeUnit.SECONDS));
		future.cancel(false);
		return new ThreadExecutionState[] {nextRun(task), nextRun(task)};
	}

	@Test
	public void periodicTasksAreReportedAtEveryRun() throws Exception {
		ThreadExecutionState[] runs = runTwice(task -> this.monitor.scheduleAtFixedRate(task, NO_DELAY, PERIOD));
		assertEquals("fixed-rate runs share an id", runs[0].getThreadId(), runs[1].getThreadId());
		// The Date is 200 ms ahead, so it passes the past-time check and must report its runs
		// under one id, like the delay form.
		runs = runTwice(task -> this.monitor.scheduleAtFixedRate(task, new Date(System.currentTimeMillis() + 200), PERIOD));
		assertEquals(runs[0].getThreadId(), runs[1].getThreadId());
		runs = runTwice(task -> this.monitor.scheduleWithFixedDelay(task, NO_DELAY, PERIOD));
		assertNotEquals("each fixed-delay run has its own id", runs[0].getThreadId(), runs[1].getThreadId());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aPastInitialTimeIsRefused() {
		// One second in the past gives a negative delay, which is refused before anything is
		// scheduled.
		this.monitor.scheduleAtFixedRate(() -> { }, new Date(System.currentTimeMillis() - 1000), PERIOD);
	}

	@Test
	public void aFixedRateRunLongerThanItsPeriodOverlaps() throws Exception {
		final CountDownLatch ran = new CountDownLatch(1);
		Runnable task = () -> {
			try {
				// The run must outlast its period by far, whatever the machine's load.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ran.countDown();
		};

		// Runs of 200 ms against a 20 ms period, so the first run ends long after its next start
		// was due.
		Future<?> future = this.monitor.scheduleAtFixedRate(task, NO_DELAY, PERIOD);
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		future.cancel(false);

		ThreadExecutionState state = nextRun(task);
		// The overlapped event comes after finished and carries that same run's state.
		assertSame(state, next("overlapped", task).state);
	}

	@Test
	public void runningTasksAreReportedAsExecutingAndFailedOnesAreNot() throws Exception {
		ThreadMonitor monitor = new ThreadMonitor(new DefaultThreadExecutor(this.pool), this.listener, PERIOD);
		final CountDownLatch release = new CountDownLatch(1);
		Runnable blocked = () -> await(release);
		Runnable failing = () -> {
			throw new IllegalStateException("broken");
		};

		// With every pool thread held, both tasks are registered with the monitor before either
		// starts.
		CountDownLatch gate = occupyPool();
		// HOUR keeps the failing task from a second run, so exactly one failed event arrives.
		monitor.scheduleWithFixedDelay(failing, NO_DELAY, HOUR);
		monitor.submit(blocked);
		gate.countDown();
		// Both tasks run at once, so their events come in any order.
		ThreadExecutionState failed = null;
		ThreadExecutionState running = null;
		// Three events are expected: started and failed from the failing task, and started from
		// the blocked one.
		for (int i = 0; i < 3; i++) {
			Received next = this.received.poll(10, TimeUnit.SECONDS);
			assertNotNull("a task was not reported", next);
			if (next.event.equals("failed")) {
				failed = next.state;
			} else if (next.state.getThread() == blocked) {
				running = next.state;
			}
		}
		assertNotNull(failed);
		assertNotNull(running);

		// Both tasks were registered before their events, so the second report from now on holds them.
		this.executing.clear();
		// Every report taken must leave out the failed run, and the second must hold the blocked
		// one, which is released only after both reports.
		Collection<ThreadExecutionState> report = null;
		for (int reports = 0; reports < 2; reports++) {
			report = this.executing.poll(10, TimeUnit.SECONDS);
			assertNotNull("no executing report", report);
			assertFalse("a failed run is not executing", report.contains(failed));
		}
		assertTrue(report.contains(running));
		release.countDown();
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Waits until another thread is blocked on a monitor that the calling thread holds.
	 */
	private static void awaitBlockedOnHeldLock() throws InterruptedException {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		// Polls up to 10000 times, 1 ms apart, using thread dumps, because only the lock owner id
		// ties a blocked thread to this one.
		for (int i = 0; i < 10000; i++) {
			for (ThreadInfo info : threads.dumpAllThreads(false, false)) {
				// A thread whose lock owner is the current thread is blocked on a monitor this
				// thread holds, here the synchronized state object.
				if (info.getLockOwnerId() == Thread.currentThread().getId()) {
					return;
				}
			}
			Thread.sleep(1);
		}
		fail("no thread blocked");
	}

	@Test
	public void aFixedRateRunAddedWhileTheMonitorChecksKeepsTheChecksGoing() throws Exception {
		// Taken first, so that the monitor's first check cannot hold a pool thread meanwhile.
		CountDownLatch gate = occupyPool();
		ThreadMonitor monitor = new ThreadMonitor(new DefaultThreadExecutor(this.pool), this.listener, PERIOD);
		final CountDownLatch parked = new CountDownLatch(1);
		final CountDownLatch resume = new CountDownLatch(1);
		final CountDownLatch secondRunning = new CountDownLatch(1);
		final CountDownLatch releaseSecond = new CountDownLatch(1);
		final CountDownLatch thirdRunning = new CountDownLatch(1);
		// Until resumed, the monitor waits in its report, so the first run stays in the list once it ends.
		this.onExecuting = () -> {
			// Tells the first run that a report is in progress, then holds the monitor's thread
			// there until resume is counted down.
			parked.countDown();
			await(resume);
		};
		final AtomicInteger runs = new AtomicInteger();
		Runnable task = () -> {
			// Runs are told apart by count: the first waits for a report to begin, the second
			// waits to be released while a check is stalled, and the third only signals that it
			// started.
			int run = runs.incrementAndGet();
			if (run == 1) {
				await(parked);
			} else if (run == 2) {
				secondRunning.countDown();
				await(releaseSecond);
			} else if (run == 3) {
				thirdRunning.countDown();
			}
		};

		monitor.scheduleAtFixedRate(task, NO_DELAY, PERIOD);
		gate.countDown();
		// The first run's state is kept so the test can lock on it below.
		ThreadExecutionState first = next("started", task).state;
		assertTrue(secondRunning.await(10, TimeUnit.SECONDS));
		// The next check stops on the first run's state while the third run is added to the list.
		synchronized (first) {
			// The monitor is let go only while this thread holds first. The second run is released
			// only once a thread is seen blocked on that lock, so the third run starts while that
			// check is stalled.
			resume.countDown();
			awaitBlockedOnHeldLock();
			releaseSecond.countDown();
			assertTrue(thirdRunning.await(10, TimeUnit.SECONDS));
			// Reports made before the lock is dropped are discarded, so the poll below needs a
			// report made after the third run was added.
			this.executing.clear();
		}
		// A report within 10 s shows that the checks went on after the stall.
		assertNotNull("the monitor stopped checking", this.executing.poll(10, TimeUnit.SECONDS));
	}

}
