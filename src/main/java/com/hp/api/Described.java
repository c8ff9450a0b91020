package com.hp.api;

/**
 * An object that has a name to describe it, such as a task whose name is logged.
 * 
 */
public interface Described {

	/**
	 * Gets the name of this object.
	 * @return The name. It may be null
	 */
	public String name();

}
