package com.hp.util.concurrent;

import com.hp.util.Instruction;
import com.hp.util.Procedure;

import java.util.concurrent.TimeoutException;

import javax.measure.Measurable;
import javax.measure.quantity.Duration;

/**
 * Executor of critical sections: code that runs only once the executor lets the caller in, and that lets the next
 * caller in when it ends. An interruption while waiting to get in, and an exception thrown by a procedure, are
 * thrown back as RuntimeException.
 * 
 */
public interface CriticalSectionExecutor {

	/**
	 * Executes an instruction in the critical section, waiting without limit to get in.
	 * @param instruction The instruction to execute - not null
	 */
	public void execute(Instruction instruction);


	/**
	 * Executes an instruction in the critical section, waiting at most the given timeout to get in.
	 * @param instruction The instruction to execute - not null
	 * @param timeout The longest time to wait to get in. Null waits without limit
	 * @throws TimeoutException if the timeout expired before getting in
	 */
	public void execute(Instruction instruction, Measurable<Duration> timeout) throws TimeoutException;


	/**
	 * Executes a procedure in the critical section, waiting without limit to get in.
	 * @param procedure The procedure to execute - not null
	 * @return The result of the procedure
	 */
	public <T> T execute(Procedure<T> procedure);


	/**
	 * Executes a procedure in the critical section, waiting at most the given timeout to get in.
	 * @param procedure The procedure to execute - not null
	 * @param timeout The longest time to wait to get in. Null waits without limit
	 * @return The result of the procedure
	 * @throws TimeoutException if the timeout expired before getting in
	 */
	public <T> T execute(Procedure<T> procedure, Measurable<Duration> timeout) throws TimeoutException;

}
