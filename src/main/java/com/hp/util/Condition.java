package com.hp.util;

/**
 * A condition that can be evaluated at any time.
 * 
 */
public interface Condition {

	/**
	 * Evaluates the condition.
	 * @return <code>true</code> if the condition holds, <code>false</code> otherwise
	 */
	public boolean evaluate();

}
