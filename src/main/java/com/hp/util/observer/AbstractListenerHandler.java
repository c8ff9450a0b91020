package com.hp.util.observer;

import com.hp.util.ErrorHandler;

import java.util.Collection;

/**
 * Simple abstract super class for an event listener dispatcher realizing the actual callback to the event listeners.
 * 
 * @see ListenerHandler
 */
public abstract class AbstractListenerHandler<T> implements ListenerHandler<T> {

	/** The lister storage containing all event listeners of interest. */
	private Store<T> listenerStore;

	/** Handles exceptions thrown in event listener callbacks gracefully. */
	private ErrorHandler<T, Exception> errorHandler;

	/**
	 * Simple constructor setting the listener store.
	 * 
	 * @param listenerStore
	 *            The listener store potentially having the capability to contain weak references or a more synchronized
	 *            content of the event listeners added or removed using {@link #register(Object)} or
	 *            {@link #unregister(Object)}. This cannot be <code>null</code>.
	 * @param errorHandler
	 *            Handles exceptions thrown in event listener callbacks gracefully. This cannot be <code>null</code>.
	 */
	protected AbstractListenerHandler(final Store<T> listenerStore, final ErrorHandler<T, Exception> errorHandler) {
		// Every exception a listener callback throws in notify is handed to this handler, so it
		// must exist.
		if (errorHandler == null) {
			throw new NullPointerException("errorHandler cannot be null");
		}

		this.listenerStore = listenerStore;
		this.errorHandler = errorHandler;
	}

	@Override
	public void register(final T listener) {
		listenerStore.add(listener);
	}

	@Override
	public void unregister(final T listener) {
		listenerStore.remove(listener);
	}

	@Override
	public void notifyListeners(final Invoker<T> invoker) {
		// The store's current content is passed along. Subclasses override notify to change how
		// and on which thread callbacks run.
		notify(listenerStore.getContent(), invoker);
	}

	/**
	 * Notifies the specified {@link Collection} of listener callbacks.
	 * <p>
	 * Basically calls {@link #executeCallback(Object, Invoker)} for all listeners in the supplied collection. How the
	 * actual notification call is invoked depends on the implementation.
	 * </p>
	 * 
	 * @param listenersToNotify
	 *            The collection of event listeners to be notified. This cannot be <code>null</code>.
	 * @param invoker
	 *            The callback called for all the supplied listeners. This cannot be <code>null</code>.
	 */
	protected void notify(final Collection<T> listenersToNotify, final Invoker<T> invoker) {
		// The catch is per listener, so an exception from one callback is reported and the
		// remaining listeners are still notified. Errors that are not Exceptions are not caught
		// and end the loop.
		for (T listener : listenersToNotify) {
			try {
				executeCallback(listener, invoker);
			} catch (Exception error) {
				errorHandler.errorOccurred(listener, error);
			}
		}
	}

	/**
	 * Passes the error that occurred when notifying the supplied target listener on to the error handler.
	 * 
	 * @param listener
	 *            The event listener that was notified using the supplied invoker.
	 * @param error
	 *            The exception thrown when notifying the supplied event listener.
	 */
	protected void errorOccurred(final T listener, final Exception error) {
		// The handler field is private, so subclasses that replace notify or executeCallback
		// report failures through this method.
		errorHandler.errorOccurred(listener, error);
	}

	/**
	 * Executes the actual event callback.
	 * <p>
	 * The actual callback is realized using the supplied <code>invoker</code> callback. This is the point where the
	 * event is actually dispatched at the respective listener.
	 * </p>
	 * 
	 * @param listener
	 *            The event listener to call back. This cannot be <code>null</code>.
	 * @param invoker
	 *            The callback to invoke on the event listener. This cannot be <code>null</code>.
	 */
	protected abstract void executeCallback(final T listener, final Invoker<T> invoker);

}
