package com.hp.util.observer;

/**
 * The actual invocation callback for a listener.
 * <p>
 * Is to be injected while calling {@link ListenerHandler#notifyListeners(Invoker)}.
 * </p>
 * 
 */
public interface Invoker<T> {

		/**
		 * Simply invokes some kind of event notification method on the supplied event listener. This method won't
		 * handle any exceptions, hence {@link ListenerHandler} and its implementations are responsible for this.
		 * 
		 * @param listener
		 *            The event listener to invoke an event notification method on. This cannot be <code>null</code>.
		 */
		void invoke(final T listener);
}
