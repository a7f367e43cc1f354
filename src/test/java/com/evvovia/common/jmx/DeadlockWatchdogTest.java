/*
 * Creates a real deadlock between two threads and two ReentrantLocks and checks that
 * DeadlockWatchdog hands a thread dump to its callback. It also checks that the watchdog ends
 * without calling the callback when no check period is set. The period is a system property, so it
 * is cleared after each test.
 */
package com.evvovia.common.jmx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Test;

public class DeadlockWatchdogTest {

  @After
  public void clearPeriod() {
    // System properties are shared by the whole JVM; clearing the property keeps the 20 ms period
    // out of noPeriodMeansNoWatch, which needs it to be absent.
    System.clearProperty(DeadlockWatchdog.DEADLOCK_CHECK_PERIOD);
  }

  /** Takes p_First, waits until the other thread holds its first lock, then asks for p_Second. */
  private static Thread locker(String p_Name, ReentrantLock p_First, ReentrantLock p_Second, CountDownLatch p_BothHold) {
    Thread thread = new Thread(() -> {
      p_First.lock();
      try {
        // A latch of two makes each thread hold its first lock before it asks for its second, so
        // the deadlock does not depend on timing.
        p_BothHold.countDown();
        p_BothHold.await();
        // lockInterruptibly lets the interrupts after the watchdog ends break the deadlock; with
        // lock() the threads would never end and the joins would hang.
        p_Second.lockInterruptibly();
      } catch (InterruptedException ex) {
        // released by the test
      } finally {
        p_First.unlock();
      }
    }, p_Name);
    // Daemon threads cannot keep the JVM alive if the test fails before they are released.
    thread.setDaemon(true);
    return thread;
  }

  @Test(timeout = 20000)
  public void aRealDeadlockReachesTheCallbackWithADump() throws Exception {
    ReentrantLock one = new ReentrantLock();
    ReentrantLock two = new ReentrantLock();
    CountDownLatch bothHold = new CountDownLatch(2);
    Thread first = locker("deadlock-one", one, two, bothHold);
    Thread second = locker("deadlock-two", two, one, bothHold);
    final String[] dump = new String[1];

    // The period is set before the watchdog is built and started.
    System.setProperty(DeadlockWatchdog.DEADLOCK_CHECK_PERIOD, "20");
    DeadlockWatchdog watchdog = new DeadlockWatchdog(p_ThreadDump -> {
      dump[0] = p_ThreadDump;
      return false;
    });
    watchdog.start();
    first.start();
    second.start();
    // the callback's false ends the watchdog
    watchdog.join();
    first.interrupt();
    second.interrupt();
    first.join();
    second.join();

    // The expected texts follow the format of JmxThreadMonitor.dumpThreadInfo; a ReentrantLock is
    // an ownable synchronizer, so it appears under "holds", not "locked".
    assertTrue(dump[0], dump[0].contains("\"deadlock-one\""));
    assertTrue(dump[0], dump[0].contains("owned by \"deadlock-two\""));
    assertTrue(dump[0], dump[0].contains("holds java.util.concurrent.locks.ReentrantLock"));
  }

  @Test(timeout = 20000)
  public void noPeriodMeansNoWatch() throws Exception {
    final boolean[] called = new boolean[1];
    // The callback returns true; with no period the watchdog is expected to end without calling
    // it.
    DeadlockWatchdog watchdog = new DeadlockWatchdog(p_ThreadDump -> called[0] = true);
    watchdog.start();
    watchdog.join();
    assertFalse(called[0]);
  }
}
