package com.hp.util.event;

/**
 * Simple contract for brokers (producers) of {@link EventSink}s; for dispatching events in form of an immutable
 * JavaBean objects.
 * <p>
 * Implementing event brokers can use the command pattern as the basis who internally invoke different callbacks in
 * order to send reply events back to client UI (via events back to an invoker).
 * </p>
 */
public interface EventSinkBroker {

		/**
		 * Registers some event sink for a specific event type.
		 * 
		 * @param eventClass
		 *            The event class to register the event sink for. That is any event object being send using the
		 *            associated event class will be forward to the supplied sink. This cannot be <code>null</code>.
		 * @param sink
		 *            The event sink associated with the specified event class. This cannot be <code>null</code>.
		 */
		void addSink(Class<? extends Event> eventClass, EventSink sink);

		/**
		 * Gets the sink that will handle the given event.
		 * 
		 * @param eventClass
		 *            The class of the event to retrieve the sink for.
		 * @return The <code>EvenSink</code> that will handle an event of the given class.
		 */
		EventSink get(Class<? extends Event> eventClass);

		/**
		 * Unregisters the event sink with the supplied event class.
		 * 
		 * @param eventClass
		 *            The event class to remove the associated event sink for. This cannot be <code>null</code>. If no
		 *            event sink is registered for the supplied event class nothing is to be checked / changed.
		 */
		void removeSink(Class<? extends Event> eventClass);

}
