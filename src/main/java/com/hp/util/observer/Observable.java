package com.hp.util.observer;

/**
 * The most simple observable interface; to be used for registering and unregistering event listeners to / from an
 * observable programming artifact.
 * <p>
 * This interface is the associated observable counterpart in the observer design pattern. As opposed to the
 * {@link Listener} this interface is not tied to a single method of a deployed listener.
 * </p>
 * <p>
 * This interface is purely intended to allow an application to keep up listener management across different concrete
 * ways of realizing some kind of event dispatching mechanism.
 * </p>
 * 
 */
public interface Observable<T> {

		/**
		 * Adds the supplied event listener to be notified of all events the handler may dispatch.
		 * 
		 * @param listener
		 *            The event listener to be notified of all the events this handler dispatches to its associated
		 *            listeners. This cannot be <code>null</code> and must implement {@link #equals(Object)} in order
		 *            prevent a listener being attached multiple times.
		 */
		void register(T listener);

		/**
		 * Removes the supplied event listener from the listeners to be notified about the firing of new events.
		 * 
		 * @param listener
		 *            The event listener to be removed from the listeners list. If it wasn't associated with nothing is
		 *            changed.
		 */
		void unregister(T listener);

}
