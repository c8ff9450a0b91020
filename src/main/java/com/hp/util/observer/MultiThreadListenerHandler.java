package com.hp.util.observer;

import com.hp.util.ErrorHandler;
import com.hp.util.concurrent.RunnableExecutor;

import java.util.Collection;

/**
 * Advanced listener handler allowing controlling the threading model it uses so as to also notify event listeners
 * on different threads.
 * <p>
 * This class uses a {@link RunnableExecutor} for the actual multi-threading stuff.
 * </p>
 * 
 */
public class MultiThreadListenerHandler<T> extends AbstractListenerHandler<T> {

		/**
		 * All possible threading modes to be used for a {@link MultiThreadListenerHandler} to notify its listeners.
		 */
		public enum ThreadingMode {

				/**
				 * Just notify all listeners in the same thread.
				 */
				ALL_LISTENERS_IN_SAME_THREAD,

				/**
				 * Notifies each listener in its own thread.
				 */
				EACH_LISTENER_IN_OWN_THREAD;
		}

		/** The used threading model. */
		private ThreadingMode threadingMode;

		/** The actual executor used to invoke the callback on various different threads. */
		private RunnableExecutor taskExecutor;

		/**
		 * Simple constructor setting the listener store, threading model and error handler; uses the supplied runnable
		 * executor for the actual multi-thread execution stuff.
		 * 
		 * @param listenerStore
		 *            The listener store is potentially having the capability to contain weak references or a more
		 *            synchronized content of the event listeners added or removed using {@link #register(Object)} or
		 *            {@link #unregister(Object)}. This cannot be <code>null</code>.
		 * @param threadingMode
		 *            The threading mode to be used for notifying all listeners. This cannot be <code>null</code>.
		 * @param taskExecutor
		 *            The runnable executor used for the actual multi threading. This cannot be <code>null</code>.
		 * @param errorHandler
		 *            This gets notified as soon as notifying an event listener causes an exception. This cannot be
		 *            <code>null</code>.
		 */
		public MultiThreadListenerHandler(final Store<T> listenerStore,
		                                  final ThreadingMode threadingMode,
		                                  final RunnableExecutor taskExecutor,
		                                  final ErrorHandler<T, Exception> errorHandler) {
			// The mode and executor are not checked for null. Any mode other than
			// EACH_LISTENER_IN_OWN_THREAD, null included, takes the single-task branch.
			super(listenerStore, errorHandler);
			this.threadingMode = threadingMode;
			this.taskExecutor = taskExecutor;
		}

		@Override
		protected void notify(final Collection<T> listenersToNotify, final Invoker<T> invoker) {
			// Both branches only submit tasks and return. Callbacks run later on the executor, so
			// their exceptions never reach the caller of notifyListeners.
			if (threadingMode == ThreadingMode.EACH_LISTENER_IN_OWN_THREAD) {
				// notify each listener in own thread
				for (final T listener : listenersToNotify) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							executeCallback(listener, invoker);
						}
					};
					// One task per listener, so a slow listener does not delay the others. Their
					// relative order then depends on the executor.
					taskExecutor.submit(runnable);
				}

			} else {
				// notify all listeners in the same thread
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// The collection is iterated on the executor thread after notify has
						// returned, so it must stay valid until the task runs.
						for (T listener : listenersToNotify) {
							executeCallback(listener, invoker);
						}
					}
				};
				taskExecutor.submit(runnable);
			}
		}

		@Override
		protected void executeCallback(T listener, Invoker<T> invoker) {
			// Failures are caught here because this notify bypasses the base loop's catch. A
			// failing listener is reported and, in the single-task mode, the rest are still
			// notified.
			try {
				invoker.invoke(listener);
			} catch (Exception error) {
				errorOccurred(listener, error);
			}
		}
}
