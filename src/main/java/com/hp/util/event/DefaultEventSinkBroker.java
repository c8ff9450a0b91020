package com.hp.util.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultEventSinkBroker implements EventSinkBroker {

		/** The map of all associated sinks `on the fly` ; keyed by the event class they handle */
		private final Map<Class<? extends Event>, EventSink> sinks;

		/**
		 * The sinks inferred from interfaces, keyed by the event class looked up; cleared whenever a registration
		 * changes
		 */
		private final Map<Class<? extends Event>, EventSink> inferredSinks;

		public DefaultEventSinkBroker() {
			// ConcurrentHashMap accepts no null keys or values, so registering or looking up null
			// throws NullPointerException.
			this.sinks = new ConcurrentHashMap<Class<? extends Event>, EventSink>();
			this.inferredSinks = new ConcurrentHashMap<Class<? extends Event>, EventSink>();
		}

		@Override
		public void addSink(Class<? extends Event> eventClass, EventSink sink) {
			sinks().put(eventClass, sink);
			this.inferredSinks.clear();
		}

		@Override
		public EventSink get(Class<? extends Event> eventClass) {
			return get(eventClass, true);
		}

		protected EventSink get(Class<? extends Event> eventClass, boolean cacheInferredSink) {
			// An exact registration wins over any sink inferred from interfaces.
			EventSink sink = sinks().get(eventClass);
			if (sink == null) {
				sink = this.inferredSinks.get(eventClass);
			}
			if (sink != null) {
				return sink;
			}
			// walk up the superclass chain
			for (Class<?> cls = eventClass; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
				// Consider interfaces
				for (Class<?> inf : cls.getInterfaces()) {
					// Only interfaces extending Event are looked up; superclasses are visited only
					// for the interfaces they declare. For example, if B extends A and A
					// implements a registered interface I, then get(B) finds I's sink.
					if (Event.class.isAssignableFrom(inf)) {
						sink = sinks().get(inf);
						if (sink != null) {
							if (cacheInferredSink) {
								// Cached apart from the registrations, so adding or removing a
								// sink later drops this entry.
								this.inferredSinks.put(eventClass, sink);
							}
							return sink;
						}
					}
				}
			}
			return null;
		}

		@Override
		public void removeSink(Class<? extends Event> eventClass) {
			sinks().remove(eventClass);
			this.inferredSinks.clear();
		}

		/**
		 * Accessor.
		 * 
		 * @return The sinks.
		 */
		protected Map<Class<? extends Event>, EventSink> sinks() {
			return sinks;
		}

}
