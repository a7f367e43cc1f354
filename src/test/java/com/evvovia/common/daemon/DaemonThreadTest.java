/*
 * Tests the life cycle of DaemonThread through Worker, a subclass that records init, counts
 * cleanups and signals each wake-up. The first test wakes a waiting daemon with a notify, then
 * stops it with a blocking destroy. The second test checks that cleanup still runs after the
 * runnable throws, and that misuse of start, run and waitFor is rejected.
 */
package com.evvovia.common.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DaemonThreadTest {

	static class Worker extends DaemonThread {
		final AtomicInteger m_Cleanups = new AtomicInteger();
		final Semaphore m_Woken = new Semaphore(0);
		boolean m_Inited;

		@Override
		protected void init() {
			m_Inited = true;
		}

		@Override
		protected void daemonRun() {
			while (isRunning()) {
				// The wait is 60 seconds, far beyond the 10-second test timeout, so the tests pass
				// only if notify and destroy cut it short.
				waitUntil(System.currentTimeMillis() + 60000);
				m_Woken.release();
			}
		}

		@Override
		protected void cleanup() {
			m_Cleanups.incrementAndGet();
		}

		void wake() {
			notifyDaemon();
		}

		void awaitWaiting() {
			// This spins until the daemon is parked in its timed wait, so that the notify or
			// destroy that follows reaches a thread that is already waiting.
			while (getState() != State.TIMED_WAITING) {
				Thread.yield();
			}
		}
	}

	@Test(timeout = 10000)
	public void isWokenByNotifyAndStoppedAtOnceByDestroy() throws Exception {
		Worker worker = new Worker();
		worker.setBlockOnDestroy(true);
		worker.start();
		// The test expects start() to have run init() by the time start() returns.
		assertTrue(worker.m_Inited);
		assertTrue(worker.isDaemon());
		// The name is expected to be the class's binary name, then '-', then a suffix.
		assertEquals("DaemonThreadTest$Worker", worker.getName().substring(0, worker.getName().lastIndexOf('-')));

		worker.awaitWaiting();
		worker.wake();
		worker.m_Woken.acquire();
		// The loop must be back in its wait before destroy, so destroy has to end a wait that is
		// in progress.
		worker.awaitWaiting();
		worker.destroy();
		// Because of setBlockOnDestroy(true), destroy is expected to return only after the thread
		// has ended.
		assertFalse(worker.isAlive());
		assertFalse(worker.isRunning());
		assertEquals(1, worker.m_Cleanups.get());
	}

	@Test(timeout = 10000)
	public void cleansUpAfterAThrowAndRejectsMisuse() throws Exception {
		final CountDownLatch cleaned = new CountDownLatch(1);
		DaemonThread thrower = new DaemonThread((DaemonThread.DaemonRunnable) p_Thread -> {
			throw new IllegalStateException("thrown on purpose by the test");
		}) {
			@Override
			protected void cleanup() {
				cleaned.countDown();
			}
		};
		thrower.start();
		cleaned.await();
		thrower.join();
		assertFalse(thrower.isRunning());

		Worker worker = new Worker();
		worker.start();
		try {
			worker.start();
			fail();
		} catch (IllegalThreadStateException expected) {
		}
		try {
			worker.run();
			fail();
		} catch (IllegalThreadStateException expected) {
		}
		try {
			// When called from the test thread rather than from the daemon, waitFor is expected to
			// throw IllegalStateException.
			worker.waitFor(0);
			fail();
		} catch (IllegalStateException expected) {
		}
		worker.destroy();
		worker.join();
		// A second destroy on a thread that has already ended must not run cleanup again, so the
		// count stays at 1.
		worker.destroy();
		assertEquals(1, worker.m_Cleanups.get());
	}
}
