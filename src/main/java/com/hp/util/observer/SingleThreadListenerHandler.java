package com.hp.util.observer;

import com.hp.util.ErrorHandler;

import java.util.Collection;

/**
 * Simple event listener dispatcher calling all listeners in the same thread.
 * 
 * @see ListenerHandler
 */
public class SingleThreadListenerHandler<T> extends AbstractListenerHandler<T> {

	/**
	 * When true, the first failing callback ends the current notification pass.
	 */
	private final boolean stopOnError;

	/**
	 * Simple constructor setting the listener store and an error handler for exceptions thrown when notifying the used
	 * listeners.
	 * 
	 * @param listenerStore
	 *            The listener store is potentially having the capability to contain weak references or a more
	 *            synchronized content of the event listeners added or removed using {@link #register(Object)} or
	 *            {@link #unregister(Object)}. This cannot be <code>null</code>.
	 * @param errorHandler
	 *            This method gets invoked as soon as an exception occurs in any callback of the listeners which in turn
	 *            then gets the respective callback exception object propagated. This cannot be <code>null</code>.
	 */
	public SingleThreadListenerHandler(final Store<T> listenerStore, final ErrorHandler<T, Exception> errorHandler) {
		// By default every listener is notified even if earlier ones throw.
		this(listenerStore, errorHandler, false);
	}

	/**
	 * Simple constructor setting the listener store and an error handler for exceptions thrown when notifying the used
	 * listeners.
	 * 
	 * @param listenerStore
	 *            The listener store is potentially having the capability to contain weak references or a more
	 *            synchronized content of the event listeners added or removed using {@link #register(Object)} or
	 *            {@link #unregister(Object)}. This cannot be <code>null</code>.
	 * @param errorHandler
	 *            This method gets invoked as soon as an exception occurs in any callback of the listeners which in turn
	 *            then gets the respective callback exception object propagated. This cannot be <code>null</code>.
	 * @param stopOnError
	 *            If <code>true</code> then notification to listeners will stop after first exception.
	 */
	public SingleThreadListenerHandler(final Store<T> listenerStore, final ErrorHandler<T, Exception> errorHandler,
			final boolean stopOnError) {
		super(listenerStore, errorHandler);
		this.stopOnError = stopOnError;
	}

	@Override
	protected void executeCallback(final T listener, final Invoker<T> invoker) {
		// No catch here. Exceptions propagate to notify, which reports them and decides whether to
		// go on.
		invoker.invoke(listener);
	}

	@Override
	protected void notify(final Collection<T> listenersToNotify, final Invoker<T> invoker) {

		for (final T listener : listenersToNotify) {
			try {
				executeCallback(listener, invoker);
			} catch (Exception error) {
				// The failure is always reported before stopping. With stopOnError the remaining
				// listeners are skipped, and which ones those are depends on the iteration order
				// of the store's collection.
				errorOccurred(listener, error);
				if (stopOnError) {
					return;
				}
			}
		}
	}
}
