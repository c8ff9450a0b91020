package com.hp.util.observer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stores listeners using strong references.
 * 
 * @see ListenerHandler
 */
public class StrongReferenceListenerStore<T> implements Store<T> {

		/** The actual storage. */
		private Set<T> listeners = new HashSet<T>();

		/** Read-only atomic view of the listener storage as a set. */
		private AtomicReference<Set<T>> storeContent = new AtomicReference<Set<T>>();

		private Object listenersLock;

		/**
		 * Simple default constructor.
		 */
		public StrongReferenceListenerStore() {
			// Starting with an empty set means getContent never returns null, even before the
			// first add.
			storeContent.set(Collections.<T>emptySet());
			listenersLock = new Object();
		}

		@Override
		public void add(final T listener) {
			if (listener == null) {
				throw new NullPointerException("listener cannot be null");
			}

			// The copy is made under the lock, so it never sees a half-applied add or remove.
			synchronized (listenersLock) {

				// Duplicates are dropped by the set's equals and hashCode, so listeners need
				// consistent implementations.
				listeners.add(listener);

				// replace old content
				Set<T> newContent = new HashSet<T>(listeners);

				// replace atomic reference to content set, under the lock so that an older copy
				// never replaces a newer one
				storeContent.set(Collections.unmodifiableSet(newContent));
			}
		}

		@Override
		public void remove(final T listener) {
			if (listener == null) {
				throw new NullPointerException("listener cannot be null");
			}

			synchronized (listenersLock) {
				listeners.remove(listener);

				// replace old content
				Set<T> newContent = new HashSet<T>(listeners);

				// replace atomic reference to content set, under the lock so that an older copy
				// never replaces a newer one
				storeContent.set(Collections.unmodifiableSet(newContent));
			}
		}

		@Override
		public boolean contains(T listener) {
			synchronized (listenersLock) {
				// This reads the live set under the lock, so it can reflect a change before that
				// change reaches getContent.
				return listeners.contains(listener);
			}
		}

		@Override
		public Collection<T> getContent() {
			// No locking here. Callers receive an unmodifiable set that later add or remove calls
			// do not alter.
			return storeContent.get();
		}
}
