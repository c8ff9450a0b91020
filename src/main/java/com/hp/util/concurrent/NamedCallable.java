package com.hp.util.concurrent;

import com.hp.api.Described;

import java.util.concurrent.Callable;

/** 
 * Named Callable that changes the name of the thread it is executed in. When finished reverts the name to the original one 
 */
public class NamedCallable<T> implements Callable<T>, Described {

	private Callable<T> delegate;
	private String name;
	
	/**
	 * Constructor
	 * @param name Name appended to the thread name during execution
	 * @param delegate Executable to be decorated - not null
	 * @throws NullPointerException if delegate is null
	 */
	public NamedCallable(String name, Callable<T> delegate) {
		if (delegate == null) {
			throw new NullPointerException("delegate cannot be null");
		}
		this.name = name;
		this.delegate = delegate;
	}
	
	
	@Override
	public T call() throws Exception {
		//Change the name of the thread
		String originalThreadName = Thread.currentThread().getName();
		// Suffixes the current name: "pool-1-thread-3" with name "sync" becomes
		// "pool-1-thread-3-sync"; a null name gives a "-null" suffix.
		Thread.currentThread().setName(originalThreadName + "-" + this.name);
		try {
			return this.delegate.call();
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
