package com.hp.util.observer;

/**
 * Simple listener contract.
 * 
 * <p>
 * Listener must also implement {@link #equals(Object)} and {@link #hashCode()}.
 * </p>
 */
public interface Listener<E> {

		/**
		 * Handles the specified event.
		 * 
		 * @param event
		 *            The event to be handled. This is usually immutable JavaBean object.
		 */
		void handleEvent(E event);

}
