package com.hp.util;

/**
 * Handles the errors that occurred on a source object.
 * 
 * @param <T> The type of the source of the errors
 * @param <E> The type of the errors
 */
public interface ErrorHandler<T, E> {

	/**
	 * Called when an error occurred.
	 * @param source The object the error occurred on
	 * @param error The error that occurred
	 */
	public void errorOccurred(T source, E error);

}
