/*
 * Tests Waiter, which blocks a thread until a supplied boolean condition is true. The first test
 * releases a thread blocked in waitForCondition by making the condition true and then calling
 * checkCondition. The second shows that a condition that is already true returns at once. The
 * third shows that a pending interrupt ends the wait with a RuntimeException caused by
 * InterruptedException.
 */
package com.hp.util.concurrent;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class WaiterTest {

	@Test
	public void waitEndsOnceTheConditionHoldsAndIsChecked() throws InterruptedException {
		final AtomicBoolean holds = new AtomicBoolean();
		final CountDownLatch evaluated = new CountDownLatch(1);
		final Waiter waiter = new Waiter(() -> {
			evaluated.countDown();
			return holds.get();
		});
		final CountDownLatch returned = new CountDownLatch(1);
		new Thread(() -> {
			waiter.waitForCondition();
			returned.countDown();
		}).start();

		// The first evaluation happens under the waiter's lock, so checkCondition below only gets
		// the lock once the other thread waits.
		assertTrue(evaluated.await(10, TimeUnit.SECONDS));
		// The flag is set before checkCondition, so the re-evaluation it triggers sees true and
		// the waiting thread can return.
		holds.set(true);
		waiter.checkCondition();
		assertTrue(returned.await(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 10000)
	public void waitReturnsAtOnceWhenTheConditionAlreadyHolds() {
		new Waiter(() -> true).waitForCondition();
	}

	@Test(timeout = 10000)
	public void anInterruptEndsTheWait() {
		// The flag is set before the call, so waiting on a condition that is never true fails at
		// once instead of hanging until the timeout.
		Thread.currentThread().interrupt();
		try {
			new Waiter(() -> false).waitForCondition();
			fail("an interrupted wait must end");
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof InterruptedException);
			// Thread.interrupted also clears the flag, so the JUnit thread is not left interrupted
			// for later tests.
			assertTrue("the interrupt status is kept", Thread.interrupted());
		}
	}

}
