package com.hp.util.concurrent;

import com.hp.util.Condition;

/**
 * Simple thread waiting utility that can wait until some condition is evaluated to <code>true</code>. This class is
 * thread-safe as long as the supplied condition used to initialize this class is thread-safe.
 * <p>
 * This class is intended as lightweight alternative to the Java's {@link java.util.concurrent.CountDownLatch} and
 * {@link java.util.concurrent.CyclicBarrier} which is more aimed at synchronizing very simple conditions... It still
 * gives clients a high level of freedom how to supply the condition which also allows checking against more complex
 * conditions.
 * </p>
 * <p>
 * Example usage for using this class in a JUnit test:
 * 
 * <pre>
 * 	import org.junit.Assert;
 * 	import org.junit.Test;
 * 	import com.hp.util.Condition;
 * 
 * 	public class LinkedListLoadTest {
 * 
 * 		&#064;Test
 * 		public void insertListItemsInParallel() {
 * 			MyLinkedList&lt;Integer&gt; list = new MyLinkedList&lt;Integer&gt;(); // Your list à la java.util.List
 * 			final int noOfValuesToAdd = 100;
 * 
 * 			// define the list size condition we want to wait for
 * 			Condition noOfElementsInListCondition = new Condition() {
 * 				&#064;Override
 * 				public boolean evaluate() {
 * 					return list.size() == noOfValuesToAdd;
 * 				}
 * 			};
 * 			Waiter containsAllValuesCondition = new Waiter(noOfElementsInListCondition);
 * 
 * 			// add 100 values in parallel threads
 * 			for (int i = 0; i &lt; 100; i++) {
 * 				// define your thread
 * 				final int finalI = i;
 * 				Runnable addRunnable = new Runnable() {
 * 					&#064;Override
 * 					public void run() {
 * 						list.add(finalI);
 * 						containsAllValuesCondition.checkCondition();
 * 					}
 *                };
 * 				
 *                // fire &amp; forget your thread
 * 				Thread addThread = new Thread(addRunnable);
 * 				addThread.start();
 *            }
 * 
 * 			// wait till the success condition we added is true
 * 			containsAllValuesCondition.waitForCondition();
 * 
 * 			// check whether all values are added
 * 			for (int i = 0; i &lt; noOfValuesToAdd; i++) {
 * 				Assert.assertTrue(list.contains(i));
 *           }
 *        }
 * }
 * </pre>
 * 
 * </p>
 * 
 */
public class Waiter {

		/**
		 * The condition to wait for.
		 */
		private final Condition condition;

		/**
		 * The lock used for waiting till the condition is checked via {@link #waitForCondition()}.
		 */
		private final Object lock = new Object();

		/**
		 * Simple constructor setting the condition to wait for.
		 * 
		 * @param condition
		 *            The condition to wait for. This cannot be <code>null</code> and also the supplied condition needs
		 *            to be thread-safe (if it is used concurrently for instance). Basically a callback to some logic
		 *            doing your success check.
		 * @throws NullPointerException
		 *             Tossed if the supplied condition is <code>null</code>.
		 */
		public Waiter(Condition condition) throws NullPointerException {
			if (condition == null) {
				throw new NullPointerException("condition cannot be null");
			}

			this.condition = condition;
		}

		/**
		 * Simply waits until the condition is checked via {@link #checkCondition()}.
		 * <p>
		 * The condition checked is the condition specified on the construction of this class.
		 * </p>
		 * <p>
		 * The wait is implemented using a simple wait-loop that is synced on an internal lock object.
		 * </p>
		 * 
		 * @throws RuntimeException
		 *             Tossed if the waiting thread is interrupted, with the {@link InterruptedException} as its cause.
		 */
		public void waitForCondition() {
			synchronized (lock) {
				// The condition is evaluated while holding the lock and before any wait, so a
				// condition that is already true returns at once. The loop also re-checks after
				// every wake-up, so spurious wake-ups and notifications for unrelated changes just
				// wait again.
				while (!condition.evaluate()) {
					try {
						// Waiting releases the lock, so checkCondition can only notify while this
						// thread is inside wait(). A notification therefore cannot slip in between
						// the evaluate call and the wait, as long as callers change the state
						// before calling checkCondition.
						lock.wait();
					} catch (InterruptedException e) {
						// An interrupt ends the wait: the interrupt status is set again and the
						// interruption is rethrown unchecked.
						Thread.currentThread().interrupt();
						throw new RuntimeException(e);
					}
				}
			}
		}

		/**
		 * Notifies the waiting loop in {@link #waitForCondition()} about a changed state. The condition internally
		 * specified is then checked. Some 3rd party thread must regularly invoke this method in order to allow
		 * {@link #waitForCondition()} making its way out as soon as the success criteria kicks in.
		 */
		public void checkCondition() {
			synchronized (lock) {
				// notifyAll must be called while holding the monitor. It wakes every waiting
				// thread, and each one re-evaluates the condition itself.
				lock.notifyAll();
			}
		}

}
