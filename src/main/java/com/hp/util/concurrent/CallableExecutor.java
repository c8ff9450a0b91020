package com.hp.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * An executor of callable objects
 * 
 */
public interface CallableExecutor {

	/**
	 * Submits a value-returning task for execution and returns a Future representing the pending result of the task.
	 * @param task The task to submit - not null
	 * @return The created future. Its get method returns the task's result upon successful completion. It's not null
	 * @throws NullPointerException if task is null
	 */
	public <T> Future<T> submit(Callable<T> task);

}
