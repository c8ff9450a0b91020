package com.hp.util.concurrent;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Executor of critical sections supporting read/write locks. This manager generates 2 executors implementing separately read and write locks.
 * So critical section executions on these executors can be executed simultaneously while no write executions happen. When a critical section
 * is to be executed in the write executor the read executor automatically halts execution until all write executions are finished. And viceversa
 * no write executions happen while there's a read execution in progress.
 * 
 */
public class ReadWriteCriticalSectionExecutor {

	private ReadWriteLock readWriteLock;
	private CriticalSectionExecutor readExecutor;
	private CriticalSectionExecutor writeExecutor;
	
	/**
	 * Constructor
	 */
	public ReadWriteCriticalSectionExecutor() {
		// Both executors wrap views of this one lock, which is what makes them exclude each other;
		// executors built on separate locks would not.
		this.readWriteLock = new ReentrantReadWriteLock();
		this.readExecutor = new LockCriticalSectionExecutor(this.readWriteLock.readLock());
		this.writeExecutor = new LockCriticalSectionExecutor(this.readWriteLock.writeLock());
	}

	/**
	 * Many callers may run through this at once; the write executor admits one caller and blocks
	 * readers meanwhile.
	 */
	public CriticalSectionExecutor getReadExecutor() {
		return this.readExecutor;
	}

	
	public CriticalSectionExecutor getWriteExecutor() {
		return this.writeExecutor;
	}
	
}
