package com.hp.util.event;

/**
 * Simple contract for dispatching events. An event is represented as a simple immutable JavaBean object.
 * <p>
 * Implementing event dispatchers usually extend this interface and define custom post/dispatch semantics.
 * </p>
 */
public interface EventDispatchService extends EventSinkBroker, EventDispatcher {
}
