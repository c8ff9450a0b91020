package com.hp.util.observer;

/**
 * Listener for selection event.
 */
public interface SingleSelectionListener<E> {

		/**
		 * The selected item.
		 * 
		 * @param selectedItem
		 *            Selected item. This covers the case that a single item is selected from a single selection object
		 *            as well as the case that only the last selected item is used from a multiple selection object.
		 */
		void selectionChanged(E selectedItem);
}
