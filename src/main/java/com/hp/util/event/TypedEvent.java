package com.hp.util.event;

/**
 * A generic event to be sent through the sink system. This contains an extremely simple type-system (based on enums)
 * and a time-stamp.
 * 
 * <p>
 * Events are usually sent to event dispatchers (post them there) who in return send them to their associated event
 * listeners.
 * <p>
 * As event objects are immutable and their main purpose is to carry some payload they normally use the Builder pattern
 * in order to make their objects less verbose.
 * </p>
 * 
 */
public interface TypedEvent<T extends Enum<?>> extends Event {

		/**
		 * Retrieves the (enum) type of this event. Note that events typically use the builder pattern; the associated
		 * builder then also implements this interface a little bit different; i.e. offering a setter. A getter is only
		 * declared by event implementations.
		 * 
		 * @return The {@link Enum} type of this event.
		 */
		public T type();

		/**
		 * Retrieves the timestamp of this event. Note that events typically use the builder pattern; the associated
		 * builder then also implements this interface a little bit different; i.e. offering a setter. A getter is only
		 * declared by event implementations.
		 * 
		 * @return The timestamp of this event.
		 */
		long ts();

}
