package com.evvovia.common.jmx;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Thread checks and dumps through the platform's ThreadMXBean.
 */
public class JmxThreadMonitor {

  private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

  /**
   * @return true while threads are deadlocked on monitors or ownable synchronizers
   */
  public static boolean findDeadlock() {
    return THREADS.findDeadlockedThreads() != null;
  }

  /**
   * Appends a dump of all live threads: name, id and state, the lock waited for and its owner,
   * the whole stack with the monitors locked at each frame, and the synchronizers held.
   */
  public static void dumpThreadInfo(StringBuilder p_SB) {
    ThreadInfo[] infos = THREADS.dumpAllThreads(THREADS.isObjectMonitorUsageSupported(), THREADS.isSynchronizerUsageSupported());
    for (ThreadInfo info : infos) {
      p_SB.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId()).append(' ').append(info.getThreadState());
      if (info.getLockName() != null) {
        p_SB.append(" on ").append(info.getLockName());
      }
      if (info.getLockOwnerName() != null) {
        p_SB.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
      }
      p_SB.append('\n');
      StackTraceElement[] stack = info.getStackTrace();
      for (int i = 0; i < stack.length; i++) {
        p_SB.append("\tat ").append(stack[i]).append('\n');
        for (MonitorInfo monitor : info.getLockedMonitors()) {
          if (monitor.getLockedStackDepth() == i) {
            p_SB.append("\t-  locked ").append(monitor).append('\n');
          }
        }
      }
      for (LockInfo lock : info.getLockedSynchronizers()) {
        p_SB.append("\t-  holds ").append(lock).append('\n');
      }
      p_SB.append('\n');
    }
  }
}
