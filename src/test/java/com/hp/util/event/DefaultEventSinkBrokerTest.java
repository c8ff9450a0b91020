/*
 * Checks how DefaultEventSinkBroker maps an event class to a sink. A class registered exactly is
 * found directly. A class with no entry of its own falls back to the sink of an Event subinterface
 * it implements, even one reached only through a superclass. An exact entry beats the interface
 * one. Later add and remove calls on the interface change what its implementing classes resolve
 * to.
 */
package com.hp.util.event;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DefaultEventSinkBrokerTest {

	private interface Alarm extends Event {
	}

	private static class BaseAlarm implements Alarm {
	}

	/**
	 * FireAlarm gets Alarm only through BaseAlarm, so finding its sink means looking past its
	 * directly declared interfaces.
	 */
	private static class FireAlarm extends BaseAlarm {
	}

	private static class Tick implements Event {
	}

	@Test
	public void sinksAreFoundByClassAndByEventInterface() {
		EventSink tickSink = event -> { };
		EventSink alarmSink = event -> { };
		DefaultEventSinkBroker broker = new DefaultEventSinkBroker();
		broker.addSink(Tick.class, tickSink);
		broker.addSink(Alarm.class, alarmSink);

		assertSame(tickSink, broker.get(Tick.class));
		assertSame(alarmSink, broker.get(BaseAlarm.class));
		assertSame(alarmSink, broker.get(FireAlarm.class));

		broker.removeSink(Tick.class);
		assertNull(broker.get(Tick.class));
	}

	@Test
	public void anExactRegistrationWinsOverTheInterface() {
		EventSink fireSink = event -> { };
		DefaultEventSinkBroker broker = new DefaultEventSinkBroker();
		broker.addSink(Alarm.class, event -> { });
		broker.addSink(FireAlarm.class, fireSink);

		assertSame(fireSink, broker.get(FireAlarm.class));
	}

	@Test
	public void anInferredSinkFollowsItsInterfaceRegistration() {
		EventSink newSink = event -> { };
		DefaultEventSinkBroker broker = new DefaultEventSinkBroker();
		broker.addSink(Alarm.class, event -> { });
		// Resolving FireAlarm once before the re-registration shows that a later add or remove on
		// Alarm still changes the result, instead of the first answer being kept.
		broker.get(FireAlarm.class);

		broker.addSink(Alarm.class, newSink);
		assertSame(newSink, broker.get(FireAlarm.class));
		broker.removeSink(Alarm.class);
		assertNull(broker.get(FireAlarm.class));
	}

}
