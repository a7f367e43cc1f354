/*
 * Daemon thread that checks for thread deadlocks once per period and hands a thread dump to a
 * callback, which returns whether checking continues. If the period is not positive, the thread
 * exits at once.
 */
package com.evvovia.common.jmx;

import com.evvovia.common.util.PropertiesHelper;

public class DeadlockWatchdog extends Thread {
  
  public static final String DEADLOCK_CHECK_PERIOD = "deadlock.checkperiod";
  
  private long m_CheckPeriod;
  private Callback m_Callback;
  
  public interface Callback {
    boolean deadlockDetected(String p_ThreadDump);
  }
  
  public DeadlockWatchdog(long p_CheckPeriod, Callback p_Callback) {
    super("DeadlockWatchdog");
    setDaemon(true);
    m_CheckPeriod = p_CheckPeriod;
    m_Callback = p_Callback;
  }
  
  public DeadlockWatchdog(Callback p_Callback) {
    // The period comes from the system property deadlock.checkperiod and defaults to 0, which
    // turns checking off.
    this(PropertiesHelper.getLongProp(System.getProperties(), DEADLOCK_CHECK_PERIOD, 0L), p_Callback);
  }
  
  public void run() {
    if (m_CheckPeriod <= 0) {
      return;
    }
    
    while(true) {
      // An interrupt only cuts the current sleep short; the loop keeps going.
      try { Thread.sleep(m_CheckPeriod); } catch (InterruptedException e) {}
      if (JmxThreadMonitor.findDeadlock()) {
        StringBuilder sb = new StringBuilder();
        JmxThreadMonitor.dumpThreadInfo(sb);
        boolean cont = m_Callback.deadlockDetected(sb.toString());
        if (!cont) {
          break;
        }
      }
    }
  }


}
