package com.hp.util.concurrent;

import java.util.concurrent.Future;

/**
 * An executor of runnable objects
 * 
 */
public interface RunnableExecutor {

	/**
	 * Submits a runnable task for execution and returns a Future representing that task. The Future's get method will return null upon successful completion.
	 * @param task The task to submit - not null
	 * @return The created future. It's not null
	 * @throws NullPointerException if task is null
	 */
	public Future<?> submit(Runnable task);
	
}
