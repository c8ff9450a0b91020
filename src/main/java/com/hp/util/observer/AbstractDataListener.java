package com.hp.util.observer;

/**
 * Base implementation for a data listener.
 * 
 * @see DataListener
 */
public abstract class AbstractDataListener<E> implements DataListener<E> {

	/**
	 * Every callback is a no-op, so subclasses override only what they need.
	 */
	@Override
	public void added(E item) {
	}

	@Override
	public void updated(E item) {
	}

	@Override
	public void deleted(E item) {
	}

}
