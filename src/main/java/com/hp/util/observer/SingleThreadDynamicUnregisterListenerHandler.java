package com.hp.util.observer;

import com.hp.util.ErrorHandler;

/**
 * 
 * <p>
 * This class is similar to {@link SingleThreadListenerHandler} but with one major asset. It allows any event listeners
 * to unregister during event notification.
 * <p>
 * The cost of this feature is that changes during event notification iteration are only <strong>potentially</strong>
 * available to the event notification iteration.
 * 
 */
public final class SingleThreadDynamicUnregisterListenerHandler<T> implements ListenerHandler<T> {

		/** The lister storage containing all event listeners of interest. */
		private Store<T> listenerStore;

		/** Handles exceptions thrown in event listener callbacks gracefully. */
		private ErrorHandler<T, Exception> errorHandler;

		/**
		 * Simple constructor setting the listener store and error handler parameters.
		 * 
		 * @param listenerStore
		 *            The listener store is supposed to keep up the listener registration data. This must not be
		 *            <code>null</code>.
		 * @param errorHandler
		 *            Handles exceptions thrown in event listener callbacks gracefully. This cannot be <code>null</code>
		 *            .
		 * @throws NullPointerException
		 *             Tossed if any of the supplied parameters is <code>null</code>.
		 */
		public SingleThreadDynamicUnregisterListenerHandler(final Store<T> listenerStore,
		                                                    final ErrorHandler<T, Exception> errorHandler) {
			// Both arguments are checked up front, since notifyListeners uses both without further
			// checks.
			if (listenerStore == null) {
				throw new NullPointerException("listenerStore cannot be null");
			}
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
			// The loop runs over the content returned at the start, so listeners registered during
			// notification are not called until the next call.
			for (T listener : listenerStore.getContent()) {

				// Membership is checked again before each call, so a listener unregistered by an
				// earlier callback in the same pass is skipped.
				if (listenerStore.contains(listener)) {
					try {
						invoker.invoke(listener);
					} catch (Exception error) {
						// A failing listener is reported and the loop carries on with the next
						// one.
						errorHandler.errorOccurred(listener, error);
					}
				}
			}
		}

}
