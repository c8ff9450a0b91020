package com.hp.util.observer;

/**
 * State listener for entities.
 */
public interface DataListener<E> {

	/**
	 * new entity added
	 * 
	 * @param item
	 *            newly created entity
	 */
	void added(E item);

	/**
	 * entity updated
	 * 
	 * @param item
	 *            changed entity
	 */
	void updated(E item);

	/**
	 * entity deleted
	 * 
	 * @param item
	 *            deleted entity
	 */
	void deleted(E item);
}
