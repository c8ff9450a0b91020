/*
 * Tests the strong and weak listener stores against one shared contract. Listeners are
 * deduplicated by equals. Removing by an equal object removes the stored one. getContent returns a
 * snapshot that later changes leave untouched. The weak store also drops a listener once nothing
 * else refers to it.
 */
package com.hp.util.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

public class ListenerStoreTest {

	private static void assertStoreKeepsEachListenerOnce(Store<String> store) {
		// new String gives separate objects that are equal, so a size of 2 for three adds shows
		// the store deduplicates by equals, not by identity.
		String listener = new String("a");
		String equalListener = new String("a");
		String other = new String("b");
		store.add(listener);
		store.add(equalListener);
		store.add(other);
		Collection<String> before = store.getContent();
		assertEquals(2, before.size());
		assertTrue(store.contains(equalListener));

		store.remove(equalListener);
		assertFalse(store.contains(listener));
		assertEquals(Collections.singleton(other), store.getContent());
		// The remove left the earlier result at size 2, so getContent hands out a copy, not a live
		// view.
		assertEquals("content already handed out stays as it was", 2, before.size());
	}

	@Test
	public void strongStoreAddsRemovesAndListsListeners() {
		assertStoreKeepsEachListenerOnce(new StrongReferenceListenerStore<String>());
	}

	@Test
	public void weakStoreAddsRemovesAndListsListeners() {
		assertStoreKeepsEachListenerOnce(new WeakReferenceListenerStore<String>());
	}

	@Test
	public void weakStoreDropsACollectedListener() throws InterruptedException {
		WeakReferenceListenerStore<Object> store = new WeakReferenceListenerStore<Object>();
		Object kept = new Object();
		Object dropped = new Object();
		// The probe watches the object without holding it, telling the loop when the collector has
		// cleared it.
		WeakReference<Object> probe = new WeakReference<Object>(dropped);
		store.add(kept);
		store.add(dropped);
		dropped = null;
		// Collection is not guaranteed on request, so System.gc is retried up to 100 times, 10 ms
		// apart, until the probe is cleared.
		for (int i = 0; i < 100 && probe.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}

		assertEquals(Collections.singleton(kept), store.getContent());
	}

}
