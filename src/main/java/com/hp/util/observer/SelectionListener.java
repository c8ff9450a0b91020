package com.hp.util.observer;

import java.util.List;

/**
 * Listener for selection event.
 */
public interface SelectionListener<E> extends SingleSelectionListener<E> {

		/**
		 * All items selected.
		 * 
		 * @param selectedItems
		 *            All selected items.
		 */
		void selectionChanged(List<E> selectedItems);
}
