package com.hp.util.concurrent;

import com.hp.util.LocalMemory;
import com.hp.util.Memory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import javax.measure.Measurable;
import javax.measure.Measure;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;

/**
 * This is a decorator that wraps a ThreadExecutor to count execution start, time and finalization of submitted/schedule threads.
 * It does not take profit of the information stored but it informs that information to a listener implementing the ThreadListener interface 
 * that has to be passed in the constructor. This decorator also supports executors failing tasks. When task fails on declared exceptions
 * it is monitored especially with other events
 * 
 */
public class ThreadMonitor implements ThreadExecutor {

	/**
	 * ThreadListener events
	 *
	 */	
	public interface ThreadListener {
		
		/**
		 * This method is called before the thread of a task is is started being executed
		 * @param state The thread execution state. It's not null
		 */
		public void started(ThreadExecutionState state);


		/**
		 * This method is called after a task has finished successfully its execution
		 * @param state The thread execution state. It's not null
		 */
		public void finished(ThreadExecutionState state);


		/**
		 * This method is called after every task has in execution in the monitored executor
		 * @param states A collection of active threads in execution. It's not null
		 */
		public void executing(Collection<ThreadExecutionState> states);
		
		
		/**
		 * This method is called after a fixed rate task has finished its execution but it did not finished when next execution was to start.
		 * A new instance is started when next one is to start
		 * @param state The thread execution state. It's not null
		 * @param period The period of the tasks execution. Execution should finish before the next task instance starts 
		 */
		public void overlapped(ThreadExecutionState state, Measurable<Duration> period);

		
		/**
		 * This method is called when a task failed on an exception at its execution.
		 * This distinction is needed for fixed rate task that repeat execution and for executor that just log failures but not to stop a thread
		 * @param state Thread execution state. It's not null
		 * @param failure The failure that thread execution encountered
		 */
		public void failed(ThreadExecutionState state, Exception failure);
		
	}
	
	
	/**
	 * Holder for a thread execution state. Every time a task is executed this object is created and updated during the task lifecycle
	 *
	 */
	public static class ThreadExecutionState {
		/**
		 * Ids come from generateId, starting at 1; every run of a fixed-rate task shares one id,
		 * while each fixed-delay run gets a new one.
		 */
		private final long threadId;
		private final Object thread;
		/**
		 * Set when the state is built, which happens inside the wrapper as the run begins, not at
		 * submission.
		 */
		private Date startTime;
		private Date endTime;
		/**
		 * Null until setEndTime runs; runs that failed never get an end time or a duration.
		 */
		private Measurable<Duration> executionDuration;
		private boolean failed = false;

		ThreadExecutionState(long threadId, Object thread) {
			this.threadId = threadId;
			this.thread = thread;
			this.startTime = new Date();
		}

		public long getThreadId() {
			return this.threadId;
		}

		public Object getThread() {
			return this.thread;
		}

		synchronized void setStartTime(Date time) {
			this.startTime = time;
		}

		/**
		 * Returns a copy, so callers cannot alter the stored start time.
		 */
		public synchronized Date getStartTime() {
			Date result = null;
			if (this.startTime != null) {
				result = new Date(this.startTime.getTime());
			}
			return result;
		}

		synchronized void setEndTime(Date time) {
			this.endTime = time;
			// Milliseconds between start and end: start 1000, end 3500 gives 2500 ms. startTime
			// must already be set.
			this.executionDuration = Measure.valueOf(this.endTime.getTime() - this.startTime.getTime(), SI.MILLI(SI.SECOND));
		}

		public synchronized Date getEndTime() {
			Date result = null;
			if (this.endTime != null) {
				result = new Date(this.endTime.getTime());
			}
			return result;
		}

		public Measurable<Duration> getDuration() {
			return this.executionDuration;
		}

		synchronized void setFailed() {
			this.failed = true;
		}
		
		synchronized boolean isFailed() {
			return this.failed;
		}
		
		@Override
		public String toString() {
			StringBuilder str = new StringBuilder(64);
			str.append(getClass().getSimpleName());
			str.append("[threadId=");str.append(this.threadId);
			str.append(", startTime=");str.append(this.startTime);
			str.append(", endTime=");str.append(this.endTime);
			str.append(", failed=");str.append(this.failed);
			str.append(", thread=");str.append(this.thread);
			return str.toString();
		}
	}
	
	
	private final ThreadExecutor delegate;
	private final ThreadListener threadListener;
	/**
	 * One state per delegate future for one-shot and fixed-delay tasks; each fixed-delay run
	 * overwrites the previous state.
	 */
	private Map<Future<?>, ThreadExecutionState> activeThreads;
	/**
	 * Fixed-rate runs may overlap, so each future keeps a list of its runs still in progress. Runs add to a list while
	 * the monitoring task walks and prunes it, so the lists are copy-on-write.
	 */
	private Map<Future<?>, List<ThreadExecutionState>> activeThreadsAtFixedRate;
	/**
	 * incrementAndGet from 0, so the first id is 1.
	 */
	private AtomicLong threadIdCount;
	
	/**
	 * Constructor
	 * @param delegate The executor to be monitored - not null
	 * @param threadListener The thread listener that is informed with thread execution events - not null
	 * @param activeThreadsStateUpdateFrequency The frequency to inform to the listener of updated information about tasks in execution. The minimal frequency to check
	 * 		the state of active threads and not to miss any execution that exceeds a declared timeout
	 * @throws NullPointerException if delegate or threadListener is null
	 */
	public ThreadMonitor(ThreadExecutor delegate, ThreadListener threadListener, Measurable<Duration> activeThreadsStateUpdateFrequency) {
		if (delegate == null) {
			throw new NullPointerException("delegate cannot be null");
		}
		if (threadListener == null) {
			throw new NullPointerException("threadListener cannot be null");
		}
		this.delegate = delegate;
		this.threadListener = threadListener;
		this.activeThreads = new ConcurrentHashMap<Future<?>, ThreadExecutionState>();
		this.activeThreadsAtFixedRate = new ConcurrentHashMap<Future<?>, List<ThreadExecutionState>>();
		this.threadIdCount = new AtomicLong(0);
		
		//Start thread that checks active threads
		if (activeThreadsStateUpdateFrequency != null) {
			Runnable activeThreadsMonitor = new Runnable() {
				@Override
				public void run() {
					ThreadMonitor.this.updateActiveThreadsState();
				}
			};
			// Scheduled on the delegate directly, not through this monitor, so the monitoring task
			// is not itself tracked or reported. The first check comes after one full interval.
			this.delegate.scheduleWithFixedDelay(activeThreadsMonitor, activeThreadsStateUpdateFrequency, activeThreadsStateUpdateFrequency);
		}
	}
	
	
	@Override
	public Future<?> submit(final Runnable task) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		// The future exists only after delegate.submit returns, so it reaches the wrapper through
		// this memory. If the wrapper runs before the write, it reads null and the run is not
		// registered in activeThreads, though the listener still gets its events.
		final Memory<Future<?>> futureMemory = new LocalMemory<Future<?>>();
		Runnable executionMonitor = new Runnable() {
			@Override
			public void run() {
				// Built at run time, so the recorded start is when execution actually begins.
				ThreadExecutionState state = new ThreadExecutionState(ThreadMonitor.this.generateId(), task);
				Future<?> future = futureMemory.read();
				if (future != null) {
					ThreadMonitor.this.activeThreads.put(future, state);
				}
				ThreadMonitor.this.threadListener.started(state);
				//Execute task
				try {
					task.run();
				} catch (Exception e) {
					state.setFailed();
					ThreadMonitor.this.threadListener.failed(state, e);
				}
				// Each run reports exactly one of failed or finished; failed runs get no end time.
				if (!state.isFailed()) {
					state.setEndTime(new Date());
					ThreadMonitor.this.threadListener.finished(state);
				}
			}
		};
		Future<?> future = this.delegate.submit(executionMonitor);
		futureMemory.write(future);
		return future;
	}


	@Override
	public <T> Future<T> submit(final Callable<T> task) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		final Memory<Future<?>> futureMemory = new LocalMemory<Future<?>>();
		Callable<T> executionMonitor = new Callable<T>() {
			@Override
			public T call() throws Exception {
				ThreadExecutionState state = new ThreadExecutionState(ThreadMonitor.this.generateId(), task);
				Future<?> future = futureMemory.read();
				if (future != null) {
					ThreadMonitor.this.activeThreads.put(future, state);
				}
				ThreadMonitor.this.threadListener.started(state);
				//Execute task
				T result;
				try {
					result = task.call();
				} catch (Exception e) {
					// Reported as the Runnable wrappers do, and thrown again so the future carries it.
					state.setFailed();
					ThreadMonitor.this.threadListener.failed(state, e);
					throw e;
				}
				state.setEndTime(new Date());
				ThreadMonitor.this.threadListener.finished(state);
				return result;
			}
		};
		Future<T> future = this.delegate.submit(executionMonitor);
		futureMemory.write(future);
		return future;
	}


	@Override
	public ScheduledFuture<?> schedule(final Runnable task, Measurable<Duration> delay) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		if  (delay == null) {
			throw new NullPointerException("delay cannot be null");
		}
		final Memory<Future<?>> futureMemory = new LocalMemory<Future<?>>();
		Runnable executionMonitor = new Runnable() {
			@Override
			public void run() {
				ThreadExecutionState state = new ThreadExecutionState(ThreadMonitor.this.generateId(), task);
				Future<?> future = futureMemory.read();
				if (future != null) {
					ThreadMonitor.this.activeThreads.put(future, state);
				}
				ThreadMonitor.this.threadListener.started(state);
				//Execute task
				try {
					task.run();
				} catch (Exception e) {
					state.setFailed();
					ThreadMonitor.this.threadListener.failed(state, e);
				}
				if (!state.isFailed()) {
					state.setEndTime(new Date());
					ThreadMonitor.this.threadListener.finished(state);
				}
			}
		};
		ScheduledFuture<?> future = this.delegate.schedule(executionMonitor, delay);
		futureMemory.write(future);
		return future;
	}


	@Override
	public <T> ScheduledFuture<T> schedule(final Callable<T> task, Measurable<Duration> delay) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		if  (delay == null) {
			throw new NullPointerException("delay cannot be null");
		}
		final Memory<Future<?>> futureMemory = new LocalMemory<Future<?>>();
		Callable<T> executionMonitor = new Callable<T>() {
			@Override
			public T call() throws Exception {
				ThreadExecutionState state = new ThreadExecutionState(ThreadMonitor.this.generateId(), task);
				Future<?> future = futureMemory.read();
				if (future != null) {
					ThreadMonitor.this.activeThreads.put(future, state);
				}
				ThreadMonitor.this.threadListener.started(state);
				//Execute task
				T result;
				try {
					result = task.call();
				} catch (Exception e) {
					// Reported as the Runnable wrappers do, and thrown again so the future carries it.
					state.setFailed();
					ThreadMonitor.this.threadListener.failed(state, e);
					throw e;
				}
				state.setEndTime(new Date());
				ThreadMonitor.this.threadListener.finished(state);
				return result;
			}
		};
		ScheduledFuture<T> future = this.delegate.schedule(executionMonitor, delay);
		futureMemory.write(future);
		return future;
	}


	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(final Runnable task, Measurable<Duration> initialDelay, final Measurable<Duration> period) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		if (initialDelay == null) {
			throw new NullPointerException("initialDelay cannot be null");
		}
		if (period == null) {
			throw new NullPointerException("period cannot be null");
		}
		final Memory<Future<?>> futureMemory = new LocalMemory<Future<?>>();
		// Generated once, so every run of this task carries the same id.
		final long threadId = this.generateId();
		Runnable executionMonitor = new Runnable() {
			@Override
			public void run() {
				ThreadExecutionState state = new ThreadExecutionState(threadId, task);
				Future<?> future = futureMemory.read();
				if (future != null) {
					// The list is put into the map only after scheduling returns, so a run that
					// starts earlier finds no list and is not tracked.
					List<ThreadExecutionState> states = ThreadMonitor.this.activeThreadsAtFixedRate.get(future);
					if (states != null) {
						states.add(state);
					}
				}
				ThreadMonitor.this.threadListener.started(state);
				//Execute task
				try {
					task.run();
				} catch (Exception e) {
					state.setFailed();
					ThreadMonitor.this.threadListener.failed(state, e);
				}
				if (!state.isFailed()) {
					state.setEndTime(new Date());
					ThreadMonitor.this.threadListener.finished(state);
					// Only successful runs are checked for overlap.
					checkOverlapping(state, period);
				}
			}
		};
		ScheduledFuture<?> future = this.delegate.scheduleAtFixedRate(executionMonitor, initialDelay, period);
		futureMemory.write(future);
		// Registered after the future is written; see the lookup in the wrapper above.
		List<ThreadExecutionState> states = new CopyOnWriteArrayList<ThreadMonitor.ThreadExecutionState>();
		this.activeThreadsAtFixedRate.put(future, states);
		return future;
	}


	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(final Runnable task, Date initialTime, final Measurable<Duration> period) throws IllegalArgumentException {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		if (initialTime == null) {
			throw new NullPointerException("initialTime cannot be null");
		}
		if (period == null) {
			throw new NullPointerException("period cannot be null");
		}
		final Memory<Future<?>> futureMemory = new LocalMemory<Future<?>>();
		// Same single id per task as the delay-based overload.
		final long threadId = this.generateId();
		Runnable executionMonitor = new Runnable() {
			@Override
			public void run() {
				ThreadExecutionState state = new ThreadExecutionState(threadId, task);
				Future<?> future = futureMemory.read();
				if (future != null) {
					List<ThreadExecutionState> states = ThreadMonitor.this.activeThreadsAtFixedRate.get(future);
					if (states != null) {
						states.add(state);
					}
				}
				ThreadMonitor.this.threadListener.started(state);
				//Execute task
				try {
					task.run();
				} catch (Exception e) {
					state.setFailed();
					ThreadMonitor.this.threadListener.failed(state, e);
				}
				if (!state.isFailed()) {
					state.setEndTime(new Date());
					ThreadMonitor.this.threadListener.finished(state);
					checkOverlapping(state, period);
				}
			}
		};
		ScheduledFuture<?> future = this.delegate.scheduleAtFixedRate(executionMonitor, initialTime, period);
		futureMemory.write(future);
		List<ThreadExecutionState> states = new CopyOnWriteArrayList<ThreadMonitor.ThreadExecutionState>();
		this.activeThreadsAtFixedRate.put(future, states);
		return future;
	}


	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable task, Measurable<Duration> initialDelay, final Measurable<Duration> delay) {
		if (task == null) {
			throw new NullPointerException("task cannot be null");
		}
		if  (initialDelay == null) {
			throw new NullPointerException("initialDelay cannot be null");
		}
		if (delay == null) {
			throw new NullPointerException("delay cannot be null");
		}
		final Memory<Future<?>> futureMemory = new LocalMemory<Future<?>>();
		Runnable executionMonitor = new Runnable() {
			@Override
			public void run() {
				ThreadExecutionState state = new ThreadExecutionState(ThreadMonitor.this.generateId(), task);
				Future<?> future = futureMemory.read();
				if (future != null) {
					// Fixed-delay runs do not overlap, so each run replaces the previous state
					// under the same future.
					ThreadMonitor.this.activeThreads.put(future, state);
				}
				ThreadMonitor.this.threadListener.started(state);
				//Execute task
				try {
					task.run();
				} catch (Exception e) {
					state.setFailed();
					ThreadMonitor.this.threadListener.failed(state, e);
				}
				if (!state.isFailed()) {
					state.setEndTime(new Date());
					ThreadMonitor.this.threadListener.finished(state);
				}
			}
		};
		ScheduledFuture<?> future = this.delegate.scheduleWithFixedDelay(executionMonitor, initialDelay, delay);
		futureMemory.write(future);
		return future;
	}


	private long generateId() {
		return this.threadIdCount.incrementAndGet();
	}
	
	
	/**
	 * Overlap means the run took strictly longer than the period: with a 1000 ms period, a 1200 ms
	 * run is reported and a 1000 ms run is not.
	 */
	private void checkOverlapping(ThreadExecutionState state, Measurable<Duration> period) {
		long executionTime = state.getEndTime().getTime() - state.getStartTime().getTime();
		if (executionTime > period.longValue(SI.MILLI(SI.SECOND))) {
			this.threadListener.overlapped(state, period);
		}
	}


	/**
	 * Runs on the delegate every activeThreadsStateUpdateFrequency: prunes finished futures and
	 * runs, then reports every run still executing.
	 */
	private void updateActiveThreadsState() {
		//Update status of pending threads and notify it to listener
		Collection<Future<?>> finishedThreads = new ArrayList<Future<?>>();
		Collection<ThreadExecutionState> executingThreads = new ArrayList<ThreadExecutionState>();
		//Check threads
		for (Map.Entry<Future<?>, ThreadExecutionState> entry:this.activeThreads.entrySet()) {
			Future<?> future = entry.getKey();
			if (future.isDone() || future.isCancelled()) {
				finishedThreads.add(future);
			} else {
				ThreadExecutionState state = entry.getValue();
				// States that already have an end time or failed are not reported as executing.
				if (state != null && state.getEndTime() == null && !state.isFailed()) {
					executingThreads.add(entry.getValue());
				}
			}
		}
		//Remove finished
		for (Future<?> finishedThread:finishedThreads) {
			this.activeThreads.remove(finishedThread);
		}
		//Check fixed rate threads
		finishedThreads = new ArrayList<Future<?>>();
		for (Map.Entry<Future<?>, List<ThreadExecutionState>> entry:this.activeThreadsAtFixedRate.entrySet()) {
			Future<?> future = entry.getKey();
			if (future.isDone() || future.isCancelled()) {
				finishedThreads.add(future);
			} else {
				//Check task instances
				List<ThreadExecutionState> instances = entry.getValue();
				Collection<ThreadExecutionState> finishedInstances = new ArrayList<ThreadExecutionState>();
				for (ThreadExecutionState state:instances) {
					// Failed runs never get an end time, so isFailed is needed to drop them.
					if (state.getEndTime() != null || state.isFailed()) {
						finishedInstances.add(state);
					} else {
						executingThreads.add(state);
					}
				}
				// Finished runs are dropped so each list holds only runs still in progress.
				instances.removeAll(finishedInstances);
			}
		}
		//Remove finished
		for (Future<?> finishedThread:finishedThreads) {
			this.activeThreadsAtFixedRate.remove(finishedThread);
		}
		//Notify to listener
		this.threadListener.executing(executingThreads);
	}
	
}
