package com.hp.util;

/**
 * A piece of code to execute that returns a value and may fail on a checked exception.
 * 
 * @param <T> The type of the value returned
 */
public interface Procedure<T> {

	/**
	 * Executes the procedure.
	 * @return The result of the execution
	 * @throws Exception if the execution fails
	 */
	public T execute() throws Exception;

}
