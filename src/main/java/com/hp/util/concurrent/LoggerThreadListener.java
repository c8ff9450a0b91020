/*
 * Turns the thread events reported by ThreadMonitor into log lines, each starting with the
 * configured prefix, the thread id and a name taken from the task. Start events log at debug.
 * Finish and periodic executing events log at debug, or at warn once the duration reaches the
 * optional threshold. Overlaps always log at warn, and failures log at error with the exception.
 */
package com.hp.util.concurrent;

import com.hp.api.Described;

import java.util.Collection;
import java.util.Date;

import javax.measure.Measurable;
import javax.measure.Measure;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;

import org.slf4j.Logger;

/**
 * A thread listener that logs some information about thread execution
 * 
 */
public class LoggerThreadListener implements ThreadMonitor.ThreadListener {

	private final String threadIdPrefix;
	private final Logger logger;
	/**
	 * Null means no limit. A duration equal to the threshold already counts as long, because the
	 * checks use >= 0.
	 */
	private final Measurable<Duration> executionDurationThreshold;
	
	/**
	 * Constructor
	 * @param threadIdPrefix The prefix to add to the ID in every logged message
	 * @param logger Where to send the details - not null
	 * @param executionDurationThreshold The duration that a thread is considered executing for a long time. When a warning on this case is logged
	 * 		instead of a more detailed message. No limit is considered if not set
	 * @throws NullPointerException if logger is null
	 */
	public LoggerThreadListener(String threadIdPrefix, Logger logger, Measurable<Duration> executionDurationThreshold) {
		if (logger == null) {
			throw new NullPointerException("logger cannot be null");
		}
		this.threadIdPrefix = threadIdPrefix;
		this.logger = logger;
		this.executionDurationThreshold = executionDurationThreshold;
	}

	
	@Override
	public void started(ThreadMonitor.ThreadExecutionState state) {
		StringBuilder log = new StringBuilder(64);
		log.append(this.threadIdPrefix);
		log.append(state.getThreadId());
		log.append(" thread '");
		log.append(getThreadName(state));
		log.append("' started");
		this.logger.debug(log.toString());
	}

	
	@Override
	public void finished(ThreadMonitor.ThreadExecutionState state) {
		StringBuilder log = new StringBuilder(64);
		log.append(this.threadIdPrefix);
		log.append(state.getThreadId());
		log.append(" thread '");
		log.append(getThreadName(state));
		log.append("' finished on ");
		log.append(state.getDuration());
		// getDuration is filled in by setEndTime, which ThreadMonitor calls just before finished,
		// so it is not null here.
		if (this.executionDurationThreshold != null && state.getDuration().compareTo(this.executionDurationThreshold) >= 0) {
			this.logger.warn(log.toString());
		} else {
			this.logger.debug(log.toString());
		}
	}


	@Override
	public void executing(Collection<ThreadMonitor.ThreadExecutionState> states) {
		// This summary line puts 0 where a thread id would go. ThreadMonitor ids come from
		// incrementAndGet starting at 0, so real ids begin at 1 and never clash with it.
		this.logger.debug(this.threadIdPrefix + "0 number of threads in execution: " + states.size());
		for (ThreadMonitor.ThreadExecutionState state:states) {
			// Running states have no end time yet, so elapsed time is measured from now. For
			// example, a start 1500 ms ago gives 1500 ms, which warns against a 1 s threshold.
			Measurable<Duration> executionDuration = Measure.valueOf(new Date().getTime() - state.getStartTime().getTime(), SI.MILLI(SI.SECOND));
			StringBuilder log = new StringBuilder(64);
			log.append(this.threadIdPrefix);
			log.append(state.getThreadId());
			log.append(" thread '");
			log.append(getThreadName(state));
			log.append("' has been in execution for ");
			log.append(executionDuration);
			
			if (this.executionDurationThreshold != null && executionDuration.compareTo(this.executionDurationThreshold) >= 0) {
				this.logger.warn(log.toString());
			} else {
				this.logger.debug(log.toString());
			}
		}
	}


	@Override
	public void overlapped(ThreadMonitor.ThreadExecutionState state, Measurable<Duration> period) {
		StringBuilder log = new StringBuilder(64);
		log.append(this.threadIdPrefix);
		log.append(state.getThreadId());
		log.append(" thread '");
		log.append(getThreadName(state));
		// ThreadMonitor calls overlapped only after finished, so the duration is already set here.
		log.append("' finished on ");
		log.append(state.getDuration());
		log.append(" but it is scheduled at a fixed rate with period of ");
		log.append(period);
		this.logger.warn(log.toString());		
	}


	/**
	 * Tasks wrapped in NamedRunnable or NamedCallable give their chosen name. Any other task gives
	 * its class name, such as Outer$1 for an anonymous class.
	 */
	private static String getThreadName(ThreadMonitor.ThreadExecutionState state) {
		if (state.getThread() instanceof Described) {
			return ((Described) state.getThread()).name();
		} else {
			return state.getThread().getClass().getName();
		}
	}
	
	
	@Override
	public void failed(ThreadMonitor.ThreadExecutionState state, Exception failure) {
		StringBuilder log = new StringBuilder(64);
		log.append(this.threadIdPrefix);
		log.append(state.getThreadId());
		log.append(" thread '");
		log.append(getThreadName(state));
		log.append("' failed");
		// The exception is passed as the last argument so the logger records its stack trace.
		this.logger.error(log.toString(), failure);				
	}
	
}
