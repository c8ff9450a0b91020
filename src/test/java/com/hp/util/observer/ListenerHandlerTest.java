/*
 * Tests the listener handlers, each of which hands every registered listener to an Invoker and
 * reports a thrown exception to an ErrorHandler keyed by listener. The single-thread handler keeps
 * going after a failure unless told to stop on the first one. The dynamic handler also honours
 * unregistrations made during the same pass. The multi-thread handler runs the calls on an
 * executor in every ThreadingMode. The shared called list and errors map record what happened and
 * are checked after each notification.
 */
package com.hp.util.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.util.ErrorHandler;
import com.hp.util.concurrent.DefaultThreadExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ListenerHandlerTest {

	/**
	 * The list is synchronized and the map concurrent because the multi-thread test writes to them
	 * from pool threads.
	 */
	private final List<Listener<String>> called = Collections.synchronizedList(new ArrayList<Listener<String>>());
	private final Map<Listener<String>, Exception> errors = new ConcurrentHashMap<Listener<String>, Exception>();
	private final ErrorHandler<Listener<String>, Exception> errorHandler = (listener, error) -> this.errors.put(listener, error);
	private final Invoker<Listener<String>> invoker = listener -> listener.handleEvent("event");

	/**
	 * The listener records itself before throwing, so a test can tell "called and failed" apart
	 * from "never called".
	 */
	private Listener<String> failing(final RuntimeException failure) {
		return new Listener<String>() {
			@Override
			public void handleEvent(String event) {
				ListenerHandlerTest.this.called.add(this);
				throw failure;
			}
		};
	}

	private Listener<String> recording() {
		return new Listener<String>() {
			@Override
			public void handleEvent(String event) {
				ListenerHandlerTest.this.called.add(this);
			}
		};
	}

	@Test
	public void singleThreadCallsEveryListenerAndReportsFailures() {
		SingleThreadListenerHandler<Listener<String>> handler = new SingleThreadListenerHandler<Listener<String>>(
				new StrongReferenceListenerStore<Listener<String>>(), this.errorHandler);
		RuntimeException failure = new RuntimeException("listener broke");
		Listener<String> broken = failing(failure);
		Listener<String> first = recording();
		Listener<String> second = recording();
		handler.register(broken);
		handler.register(first);
		handler.register(second);

		handler.notifyListeners(this.invoker);

		// The lists are compared as sets because the store's iteration order is not fixed; the
		// result shows that the broken listener did not stop the other two.
		assertEquals(new HashSet<Listener<String>>(Arrays.asList(broken, first, second)), new HashSet<Listener<String>>(this.called));
		assertEquals(Collections.singletonMap(broken, failure), this.errors);
	}

	@Test
	public void singleThreadStopsOnTheFirstErrorWhenAsked() {
		SingleThreadListenerHandler<Listener<String>> handler = new SingleThreadListenerHandler<Listener<String>>(
				new StrongReferenceListenerStore<Listener<String>>(), this.errorHandler, true);
		handler.register(failing(new RuntimeException("first")));
		handler.register(failing(new RuntimeException("second")));

		handler.notifyListeners(this.invoker);

		// Only one of the two failing listeners ran. Matching the error keys against the called
		// list shows that it was that same listener whose failure was reported, whichever one came
		// first.
		assertEquals(1, this.called.size());
		assertEquals(this.called, new ArrayList<Listener<String>>(this.errors.keySet()));
	}

	@Test
	public void dynamicHandlerSkipsAListenerUnregisteredInTheSamePass() {
		final SingleThreadDynamicUnregisterListenerHandler<Listener<String>> handler = new SingleThreadDynamicUnregisterListenerHandler<Listener<String>>(
				new StrongReferenceListenerStore<Listener<String>>(), this.errorHandler);
		final List<Listener<String>> pair = new ArrayList<Listener<String>>();
		for (int i = 0; i < 2; i++) {
			final int other = 1 - i;
			pair.add(new Listener<String>() {
				@Override
				public void handleEvent(String event) {
					ListenerHandlerTest.this.called.add(this);
					handler.unregister(pair.get(other));
				}
			});
			handler.register(pair.get(i));
		}

		handler.notifyListeners(this.invoker);

		assertEquals(1, this.called.size());
	}

	@Test
	public void dynamicHandlerReportsFailuresAndGoesOn() {
		SingleThreadDynamicUnregisterListenerHandler<Listener<String>> handler = new SingleThreadDynamicUnregisterListenerHandler<Listener<String>>(
				new StrongReferenceListenerStore<Listener<String>>(), this.errorHandler);
		RuntimeException failure = new RuntimeException("listener broke");
		handler.register(failing(failure));
		// Two distinct listeners share one exception. Errors is keyed by listener, so its size of
		// 2 proves both were called after the first failed.
		handler.register(failing(failure));

		handler.notifyListeners(this.invoker);

		assertEquals(2, this.errors.size());
		for (Exception error : this.errors.values()) {
			assertSame(failure, error);
		}
	}

	@Test
	public void multiThreadCallsListenersOnTheExecutorInBothModes() throws Exception {
		// Two pool threads are shared by both modes. shutdownNow in finally frees them even when
		// an assertion fails.
		ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);
		try {
			for (MultiThreadListenerHandler.ThreadingMode mode : MultiThreadListenerHandler.ThreadingMode.values()) {
				final Set<Thread> threads = ConcurrentHashMap.newKeySet();
				// The count is 2. For the broken listener, handleEvent throws before the invoker's
				// countDown, so the error handler counts down instead. The recording listener
				// counts down in the invoker. Reaching zero therefore means both listeners were
				// dealt with.
				final CountDownLatch done = new CountDownLatch(2);
				MultiThreadListenerHandler<Listener<String>> handler = new MultiThreadListenerHandler<Listener<String>>(
						new StrongReferenceListenerStore<Listener<String>>(), mode, new DefaultThreadExecutor(pool), (listener, error) -> {
							this.errors.put(listener, error);
							done.countDown();
						});
				RuntimeException failure = new RuntimeException("listener broke");
				Listener<String> broken = failing(failure);
				handler.register(broken);
				handler.register(recording());

				handler.notifyListeners(listener -> {
					threads.add(Thread.currentThread());
					listener.handleEvent("event");
					done.countDown();
				});

				assertTrue(mode + " did not notify every listener", done.await(10, TimeUnit.SECONDS));
				// No invocation ran on the test thread, so both modes handed the calls to the
				// executor.
				assertFalse(threads.contains(Thread.currentThread()));
				assertEquals(Collections.singletonMap(broken, failure), this.errors);
				// The map is cleared so the next mode's singletonMap check sees only its own
				// failure.
				this.errors.clear();
			}
		} finally {
			pool.shutdownNow();
		}
	}

}
