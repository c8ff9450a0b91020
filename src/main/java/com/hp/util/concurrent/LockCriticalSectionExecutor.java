/*
 * Runs instructions and procedures while holding the given Lock. Each public method first acquires
 * the lock, either interruptibly or within a timeout, then runs the code and releases the lock in
 * a finally block. The acquire happens before the try, so a failed or timed-out acquire never
 * reaches unlock.
 */
package com.hp.util.concurrent;

import com.hp.util.Instruction;
import com.hp.util.Procedure;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

import javax.measure.Measurable;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;

/**
 * Executor of critical sections based on a java.util.concurrent.locks.Lock
 * 
 */
public class LockCriticalSectionExecutor implements CriticalSectionExecutor {

	private final Lock lock;

	/**
	 * Constructor
	 * @param lock The lock held while a critical section executes - not null
	 * @throws NullPointerException if lock is null
	 */
	public LockCriticalSectionExecutor(Lock lock) {
		if (lock == null) {
			throw new NullPointerException("lock cannot be null");
		}
		this.lock = lock;
	}


	@Override
	public void execute(Instruction instruction) {
		lock();
		run(instruction);
	}


	@Override
	public void execute(Instruction instruction, Measurable<Duration> timeout) throws TimeoutException {
		lock(timeout);
		run(instruction);
	}


	@Override
	public <T> T execute(Procedure<T> procedure) {
		lock();
		return run(procedure);
	}


	@Override
	public <T> T execute(Procedure<T> procedure, Measurable<Duration> timeout) throws TimeoutException {
		lock(timeout);
		return run(procedure);
	}


	private void lock() {
		try {
			// Interruptible acquire, so a waiting caller can be stopped; the InterruptedException
			// comes back wrapped in a RuntimeException, as the interface states.
			this.lock.lockInterruptibly();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * A null timeout waits without limit, as the semaphore executor does.
	 */
	private void lock(Measurable<Duration> timeout) throws TimeoutException {
		if (timeout == null) {
			lock();
			return;
		}
		try {
			// The timeout is taken in whole milliseconds. False from tryLock means the lock was
			// not taken, so the exception is thrown before run could unlock.
			if (!this.lock.tryLock(timeout.longValue(SI.MILLI(SI.SECOND)), TimeUnit.MILLISECONDS)) {
				throw new TimeoutException("Expired timeout");
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}


	private void run(Instruction instruction) {
		try {
			instruction.execute();
		} finally {
			this.lock.unlock();
		}
	}


	private <T> T run(Procedure<T> procedure) {
		try {
			return procedure.execute();
		} catch (Exception e) {
			// Runtime exceptions are wrapped as well as checked ones, so the caller always sees a
			// RuntimeException whose cause is the procedure's own exception.
			throw new RuntimeException(e);
		} finally {
			this.lock.unlock();
		}
	}

}
