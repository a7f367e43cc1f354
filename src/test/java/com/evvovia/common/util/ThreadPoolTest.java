/*
 * Tests ThreadPool, where allocateThread hands back a pooled Thread that runs the given runnable
 * once the caller starts it, after which the thread returns to the pool for reuse. When all
 * threads are in use, allocation waits up to a timeout and then returns null. With -1 it returns
 * null and a thread dump headed "ThreadPool is EXHAUSTED" is written to System.err.
 * destroyResourcePool retires the threads, wakes callers still waiting to allocate, and makes
 * later allocations return null.
 */
package com.evvovia.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

    @Test(timeout = 20000)
    public void runsOnReusedThreadsLogsADumpWhenExhaustedAndRetiresOnDestroy() throws Exception {
        // One thread named "reuse", which the dump lists as "TP-reuse_1".
        ThreadPool pool = new ThreadPool(1, "reuse");
        final Thread[] ran = new Thread[2];
        final CountDownLatch first = new CountDownLatch(1);
        final CountDownLatch second = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        pool.allocateThread(() -> {
            ran[0] = Thread.currentThread();
            first.countDown();
        }).start();
        first.await();
        // waits until the single thread is back in the pool
        Thread thread = pool.allocateThread(() -> {
            ran[1] = Thread.currentThread();
            second.countDown();
            awaitQuietly(release);
        });
        thread.start();
        second.await();
        // Both runnables ran on the same Thread object, and it is the one handed back.
        assertSame(ran[0], ran[1]);
        assertSame(thread, ran[1]);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes the dump text reach the buffer as it is printed.
        System.setErr(new PrintStream(log, true));
        try {
            assertNull(pool.allocateThread(() -> fail("ran on an exhausted pool"), -1));
            // a dump that another pool started earlier may be logged meanwhile; wait for this one
            while (!log.toString().contains("awaitQuietly")) {
                Thread.sleep(10);
            }
        } finally {
            System.setErr(err);
        }
        String dump = log.toString();
        assertTrue(dump, dump.contains("ThreadPool is EXHAUSTED"));
        assertTrue(dump, dump.contains("\"TP-reuse_1\""));

        // The held runnable must end before join can return.
        release.countDown();
        pool.destroyResourcePool();
        thread.join();
        assertNull(pool.allocateThread(() -> {
        }));
    }

    @Test(timeout = 20000)
    public void rejectsNullRunnablesTimesOutAndRetiresThreadsBeyondTheThreshold() throws Exception {
        // The test needs a pool that allows one thread and keeps none free.
        ThreadPool pool = new ThreadPool(0, 0, 1, "threshold");
        try {
            pool.allocateThread(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        CountDownLatch done = new CountDownLatch(1);
        Thread held = pool.allocateThread(done::countDown);
        // The allocated but unstarted thread still counts as taken, so this call gives up after 50
        // ms with null.
        assertNull(pool.allocateThread(() -> {
        }, 50));
        held.start();
        done.await();
        // the threshold of 0 keeps no free thread, so the one that ran is retired
        held.join();
        assertFalse(held.isAlive());
        pool.destroyResourcePool();
    }

    @Test(timeout = 20000)
    public void destroyEndsTheAllocationsWaitingOnAnExhaustedPool() throws Exception {
        ThreadPool pool = new ThreadPool(1, "waiters");
        pool.allocateThread(() -> {
        });
        final Object[] results = { "none", "none" };
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < waiters.length; i++) {
            final int index = i;
            // one waits without a limit, the other with one far longer than the test
            waiters[i] = new Thread(() -> results[index] = pool.allocateThread(() -> {
            }, index * 600000));
            waiters[i].start();
            // Spin until the waiter blocks inside allocateThread, so destroy happens while both
            // wait.
            while (waiters[i].getState() != Thread.State.WAITING && waiters[i].getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
        }
        pool.destroyResourcePool();
        for (int i = 0; i < waiters.length; i++) {
            waiters[i].join();
            // null rather than "none" shows the call returned instead of never finishing.
            assertNull(results[i]);
        }
    }

    @Test(timeout = 20000)
    public void aStartAfterTheReservedRunnableRanDoesNotRunItAgain() throws Exception {
        final CountDownLatch ranOnce = new CountDownLatch(1);
        final CountDownLatch ranTwice = new CountDownLatch(2);
        final Thread[] reserved = new Thread[1];
        ThreadPool pool = new ThreadPool(1, "late") {
            {
                // Turned off in the instance initializer, before any thread is allocated.
                m_ResetReusableThreads = false;
            }

            @Override
            protected synchronized void freeResource(Thread p_Resource) {
                super.freeResource(p_Resource);
                // a caller takes the thread right after it is freed, before it waits again
                if (reserved[0] == null) {
                    // Allocating inside freeResource reserves the thread that was just freed; the
                    // null check does this once.
                    reserved[0] = allocateThread(() -> {
                        ranOnce.countDown();
                        ranTwice.countDown();
                    });
                }
            }
        };
        pool.allocateThread(() -> {
        }).start();
        ranOnce.await();
        // WAITING means the reserved thread has run the runnable, as ranOnce showed, and is idle
        // again.
        while (reserved[0].getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // the caller's own start() comes after the runnable already ran
        reserved[0].start();
        // ranTwice stays at one for 500 ms, so the late start() did not rerun the runnable.
        assertFalse(ranTwice.await(500, TimeUnit.MILLISECONDS));
        pool.destroyResourcePool();
    }

    /**
     * Ignores interruption and returns, so the pooled runnable can end.
     */
    private static void awaitQuietly(CountDownLatch p_Latch) {
        try {
            p_Latch.await();
        } catch (InterruptedException ex) {
        }
    }
}
