package com.hp.util.observer;

import java.util.Collection;

/**
 * A store to keep up the the listeners for all event dispatcher objects.
 * 
 */
public interface Store<T> {

		/**
		 * Adds the supplied listener to this store. Can do so in a transparent wrapper to for instance wrap them in a
		 * special kind of reference and / or do some synchronization.
		 * 
		 * @param listener
		 *            The listener to be added. This cannot be <code>null</code>.
		 */
		void add(T listener);

		/**
		 * Removes the supplied listener from this store. Can do so in a transparent wrapper to for instance wrap them
		 * in a special kind of reference and / or do some synchronization.
		 * 
		 * @param listener
		 *            The listener to be removed. This cannot be <code>null</code>.
		 */
		void remove(T listener);

		/**
		 * Checks the existence of a listener in this store.
		 * 
		 * @param listener
		 *            The listener to be tested for membership. This cannot be <code>null</code>.
		 * @return <code>true</code> iff the supplied listener is in this store.
		 */
		boolean contains(T listener);

		/**
		 * If some kind of weak references are used, then minimally a read-only collection of the listeners that are
		 * currently referenced must be returned.
		 * <p>
		 * There is no guarantee that this set does not change over time if minimally weak references are used.
		 * </p>
		 * 
		 * @return The listeners to continue processing with, never <code>null</code>.
		 */
		Collection<T> getContent();
}
