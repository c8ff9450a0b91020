package com.hp.util;

/**
 * A memory holding one value, which can be written and read.
 * 
 * @param <T> The type of the value
 */
public interface Memory<T> {

	/**
	 * Reads the value last written.
	 * @return The value last written, or null if nothing has been written
	 */
	public T read();


	/**
	 * Writes a value, replacing the one held.
	 * @param value The value to write
	 */
	public void write(T value);

}
