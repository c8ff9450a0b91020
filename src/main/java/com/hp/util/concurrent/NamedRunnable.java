package com.hp.util.concurrent;

import com.hp.api.Described;

/** 
 * Named Runnable that changes the name of the thread it is executed in. When finished reverts the name to the original one 
 */
public class NamedRunnable implements Runnable, Described {

	private Runnable delegate;
	private String name;
	
	/**
	 * Constructor
	 * @param name Name appended to the thread name during execution
	 * @param delegate Runnable to be decorated - not null
	 * @throws NullPointerException if delegate is null
	 */
	public NamedRunnable(String name, Runnable delegate) {
		if (delegate == null) {
			throw new NullPointerException("delegate cannot be null");
		}
		this.name = name;
		this.delegate = delegate;
	}
	
	
	@Override
	public void run() {
		//Change the name of the thread
		String originalThreadName = Thread.currentThread().getName();
		// "worker" with name "scan" becomes "worker-scan"; the finally below restores it even when
		// the delegate throws.
		Thread.currentThread().setName(originalThreadName + "-" + this.name);
		try {
			this.delegate.run();
		} finally {
			//Revert to original thread name in case it is used in a thread pool
			Thread.currentThread().setName(originalThreadName);
		}
	}


	@Override
	public String name() {
		return this.name;
	}


	/**
	 * Always null; only the name is exposed.
	 */
	public String description() {
		return null;
	}

}
