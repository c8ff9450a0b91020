package com.hp.util;

/**
 * A piece of code to execute that returns nothing.
 * 
 */
public interface Instruction {

	/**
	 * Executes the instruction.
	 */
	public void execute();

}
