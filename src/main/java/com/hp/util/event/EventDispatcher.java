package com.hp.util.event;

/**
 * Simple contract for dispatching events. An event is represented as a simple immutable JavaBean object.
 * <p>
 * Implementing event dispatchers are tied to an event sink broker (extends this interface) providing them with all
 * associated event listeners in order to finally call their back callback.
 * </p>
 */
public interface EventDispatcher {

		/**
		 * Posts (dispatches) the supplied event to the associated event listeners to be handled (their callback
		 * invoked).
		 * 
		 * @param event
		 *            The typed event, events are usually immutable; and hence does not allow detaching their payload,
		 *            i.e. they are immutable JavaBean objects. This must not be <code>null</code>. Simply transfers it
		 *            to the associated event listeners.
		 */
		void post(Event event);

}
