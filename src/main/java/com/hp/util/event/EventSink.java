package com.hp.util.event;

/**
 * Simple contract for dispatching event payloads to their respective listeners.
 * <p>
 * The expected algorithm is to send (dispatch) the event to the associated event listeners.
 * </p>
 */
public interface EventSink {

		/**
		 * Dispatches the supplied event to its associated event listeners to be handled (their callback invoked).
		 * 
		 * @param event
		 *            The event (immutable JavaBean object) to be sent to any associated event listeners. This cannot be
		 *            <code>null</code>.
		 */
		void dispatch(Event event);
}
