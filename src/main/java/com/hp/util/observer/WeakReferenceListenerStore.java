/*
 * Keeps listeners behind weak references, so a listener reachable only from this store can be
 * garbage collected and drop out of notification. Every method synchronizes on the store instance.
 * The add, remove and contains methods match a listener by calling equals on each reference's
 * current referent, because WeakReference compares by identity. getContent returns a fresh
 * unmodifiable snapshot of the live listeners and prunes cleared references along the way.
 */
package com.hp.util.observer;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores listener using a {@link WeakReference} objects.
 * 
 * <code>
 * <pre>
 * controller= createMyApplicationObjectUsingDIFramework();
 * 
 * controller.register(myListener);
 * myListener=null;
 * System.gc();
 * controller.notify... // myListener will not be called within notifyXXX methods.
 * </pre>
 * 
 * @see ListenerHandler
 */
public class WeakReferenceListenerStore<T> implements Store<T> {

		/** The actual storage. */
		private Set<WeakReference<T>> listeners = new HashSet<WeakReference<T>>();

		/**
		 * Simple default constructor.
		 */
		public WeakReferenceListenerStore() {
		}

		@Override
		public synchronized void add(T listener) {
			if (listener == null) {
				throw new NullPointerException("listener cannot be null");
			}

			// A listener equal to a live referent is not added twice; the set alone would accept a
			// second reference to it.
			for (WeakReference<T> listenerReference : listeners) {
				// A cleared reference yields null here, and equals on the non-null listener then
				// returns false.
				if (listener.equals(listenerReference.get())) {
					return;
				}
			}

			listeners.add(new WeakReference<T>(listener));
		}

		@Override
		public synchronized void remove(T listener) {
			if (listener == null) {
				throw new NullPointerException("listener cannot be null");
			}

			WeakReference<T> referenceToRemove = null;

			// The first match is enough, since add keeps at most one reference with an equal live
			// referent.
			for (WeakReference<T> listenerReference : listeners) {
				if (listener.equals(listenerReference.get())) {
					referenceToRemove = listenerReference;
					break;
				}
			}

			if (referenceToRemove != null) {
				listeners.remove(referenceToRemove);
			}
		}

		@Override
		public synchronized boolean contains(final T listener) {
			if (listener == null) {
				throw new NullPointerException("listener cannot be null");
			}

			for (WeakReference<T> listenerReference : listeners) {
				if (listener.equals(listenerReference.get())) {
					return true;
				}
			}

			return false;
		}

		@Override
		public synchronized Collection<T> getContent() {
			// Collect the live listeners and purge references whose listeners have been garbage collected.
			Set<T> activeListeners = new HashSet<T>();
			Set<WeakReference<T>> garbageCollectedListeners = new HashSet<WeakReference<T>>();
			for (WeakReference<T> listenerReference : listeners) {
				T listener = listenerReference.get();
				if (listener != null) {
					activeListeners.add(listener);
				} else {
					garbageCollectedListeners.add(listenerReference);
				}
			}
			// Cleared references are removed after the loop, because removing them during
			// iteration would throw ConcurrentModificationException.
			listeners.removeAll(garbageCollectedListeners);

			// For example, with three references and one of them cleared, this returns two
			// listeners and the store keeps two references.
			return Collections.unmodifiableSet(activeListeners);
		}

}
