/*
 * Holds one value in a volatile field, so any thread's write is seen by later reads without
 * locking.
 */
package com.hp.util;

/**
 * Memory held in this process. A value written by a thread is seen by every thread that reads it afterwards.
 * 
 * @param <T> The type of the value
 */
public class LocalMemory<T> implements Memory<T> {

	private volatile T value;

	@Override
	public T read() {
		return this.value;
	}


	@Override
	public void write(T value) {
		this.value = value;
	}

}
