/*
 * Checks that NamedRunnable and NamedCallable run their code with the current thread renamed to
 * its old name, a dash and the task name, and that the old name is put back afterwards, even when
 * the task throws.
 */
package com.hp.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NamedTaskTest {

	private String originalName;

	/**
	 * Before each test the thread gets a known name, so the expected names are fixed; the After
	 * method puts the thread's own name back so other tests see no change.
	 */
	@Before
	public void renameThread() {
		this.originalName = Thread.currentThread().getName();
		Thread.currentThread().setName("worker");
	}

	@After
	public void restoreThread() {
		Thread.currentThread().setName(this.originalName);
	}

	@Test
	public void runnableRunsUnderItsNameAndRestoresItOnFailure() {
		final AtomicReference<String> nameInside = new AtomicReference<String>();
		NamedRunnable task = new NamedRunnable("scan", () -> {
			nameInside.set(Thread.currentThread().getName());
			throw new IllegalStateException("broken");
		});
		try {
			task.run();
			fail("the task's exception must pass through");
		} catch (IllegalStateException e) {
			assertEquals("broken", e.getMessage());
		}
		assertEquals("worker-scan", nameInside.get());
		assertEquals("worker", Thread.currentThread().getName());
	}

	@Test
	public void callableReturnsItsValueUnderItsName() throws Exception {
		NamedCallable<String> task = new NamedCallable<String>("sync", () -> Thread.currentThread().getName());
		assertEquals("worker-sync", task.call());
		assertEquals("worker", Thread.currentThread().getName());
	}

}
