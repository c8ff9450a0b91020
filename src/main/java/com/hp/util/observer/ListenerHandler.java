package com.hp.util.observer;

/**
 * This class is basically a factory for firing events to listeners; i.e. callbacks.
 * <p>
 * The actual callback is only invoked after an explicit call to {@link #notifyListeners(Invoker)} is made; the
 * respective actual callback method is to specified there. This is necessary in order to make use of multi-threading so
 * we don't have to inject threading stuff to each project.
 * </p>
 * 
 * @see AbstractListenerHandler
 */
public interface ListenerHandler<T> extends Observable<T> {

		/**
		 * Notifies all listener having registered in this adapter about a new event by invoking some kind of event
		 * notification method on them.
		 * <p>
		 * To be called when an event needs to be fired on all observers of its kind :)
		 * </p>
		 * 
		 * @param invoker
		 *            The actual call back to be invoked on all observers; containing the actual event call back method
		 *            to be invoked on all event listeners.
		 */
		void notifyListeners(Invoker<T> invoker);

}
