package com.hp.util.event;

/**
 * A simple event.
 * <p>
 * Events are usually sent to event dispatchers (post them there) who in return send them to their associated event
 * listeners.
 * <p>
 * As event objects are immutable and their main purpose is to carry some payload they normally use the Builder pattern
 * in order to make their objects less verbose.
 */
public interface Event {
}
