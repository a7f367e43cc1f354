package com.evvovia.common.util;

import com.evvovia.common.jmx.JmxThreadMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of ReusableThread objects.
 * <p>
 * A ReusableThread returns itself to the pool once its runnable has completed.
 * Freed threads are kept in the pool up to the threshold; beyond it they are
 * retired.
 * <p>
 * In case the free resource collection is empty and the maximum size has not
 * been reached, the pool creates completely new threads. When the pool is
 * exhausted, allocation waits according to the given timeout.
 * <p>
 * Most usual operation of a thread pool is to allocate a thread from it,
 * giving to it some work to do immediately and putting it back when
 * finished.
 */
public class ThreadPool extends ResourcePool<Thread> {

    private final static Logger LOG = LoggerFactory.getLogger(ThreadPool.class);

    /*-------------------------------------------------------------------
     * MEMBERS
     *-------------------------------------------------------------------*/

    private int m_ThreadNum = 0;
    private String m_Name;
    /**
     * When true, the runnable reference is dropped while the thread waits between runs.
     */
    protected boolean m_ResetReusableThreads = true;
    /**
     * -1 disables the warning; 0 logs every run.
     */
    protected long m_TimeLog = -1;
    // ThreadDump
    private volatile long m_LastThreadDump = Long.MIN_VALUE;
    /**
     * Guards the check-and-set of m_LastThreadDump so that only one caller starts a dump.
     */
    private Object m_ThreadDumpLock = new Object();

    /*-------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------*/

    public ThreadPool(int p_Size, String p_Name) {
        super(p_Size);
        // Threads are named from this, for example "TP-web_1", "TP-web_2".
        m_Name = "TP-" + p_Name;
    }

    public ThreadPool(int p_Min, int p_Threshold, int p_Max, String p_Name) {
        super(p_Min, p_Threshold, p_Max);
        m_Name = "TP-" + p_Name;
    }

    /*-------------------------------------------------------------------
     * SETTERS / GETTERS
     *-------------------------------------------------------------------*/

    public void setThreadName(String p_Name) {
        // Replaces the whole name without the "TP-" prefix, and only affects threads created
        // afterwards.
        m_Name = p_Name;
    }

    /**
     * Logs a warning for runs that take at least this many milliseconds; -1
     * disables the logging.
     */
    public void setTimeLog(long p_TimeLog) {
        m_TimeLog = p_TimeLog;
    }

    /*-------------------------------------------------------------------
     * ResourcePool INTERFACE
     *-------------------------------------------------------------------*/

    /**
     * Template method that creates a new thread.
     */
    @Override
    protected Thread createResource() {
        // Created unstarted; the first start() after allocation launches it.
        return new ReusableThread(m_Name + "_" + nextThreadNum());
    }

    /**
     * Template method that calls retire() on a thread.
     */
    @Override
    protected void cleanUpResource(Thread p_Resource) {
        ReusableThread rt = (ReusableThread) p_Resource;
        // A waiting thread ends at once; a running one finishes its current runnable first.
        rt.retire();
    }

    /*-------------------------------------------------------------------
     * NEW METHODS
     *-------------------------------------------------------------------*/

    /**
     * @see #allocateThread(Runnable, long)
     */
    public ReusableThread allocateThread(Runnable p_Runnable) {
        return allocateThread(p_Runnable, 0);
    }

    /**
     * This is the suggested way for allocating a ReusableThread.
     * <p>
     * It first retrieves a thread from the pool, then sets the runnable object.
     * The thread executes the run method of the runnable object once started.
     * <p>
     * A null runnable is rejected with an IllegalArgumentException.
     * 
     * @param p_MaxWaitTime the maximum number of milliseconds for which the method
     *                      will hold until there is some threads in the pool.
     * @see ResourcePool#allocateResource(long)
     */
    public ReusableThread allocateThread(Runnable p_Runnable, long p_MaxWaitTime) {
        return allocateThread(p_Runnable, p_MaxWaitTime, null);
    }

    public ReusableThread allocateThread(Runnable p_Runnable, long p_MaxWaitTime, String p_Log) {
        if (null == p_Runnable) {
            throw new IllegalArgumentException("Runnable cannot be null");
        }
        // Null when destroyed, on timeout, on interrupt, or with a negative wait on an exhausted pool.
        ReusableThread rt = (ReusableThread) allocateResource(p_MaxWaitTime);
        if (rt != null) {
            // Reserves the thread; the caller still has to call start() for the runnable to run.
            rt.setRunnable(p_Runnable);
            rt.setAdditionalLog(p_Log);
        } else if (m_AllocatedResources == null) {
            LOG.error("* WARNING: ThreadPool was DESTROYED! " + toString() + " timeout [" + p_MaxWaitTime
                    + "] log [" + p_Log + "]");
        } else {
            LOG.error("* WARNING: ThreadPool is EXHAUSTED! " + toString() + " timeout [" + p_MaxWaitTime
                    + "] log [" + p_Log + "]");
            synchronized (m_ThreadDumpLock) {
                // Allows at most one dump per 5 s. The Long.MIN_VALUE start cannot overflow, so
                // the first exhaustion always dumps. MAX_VALUE - 5000 plus 5000 stays at
                // MAX_VALUE, so no dump passes until the running one records its end time.
                if (System.currentTimeMillis() > m_LastThreadDump + 5 * 1000) {
                    // Blocks further dumps until the running one has finished
                    m_LastThreadDump = Long.MAX_VALUE - 5 * 1000;
                    // The dump runs on its own thread so the caller gets its null result without
                    // waiting.
                    new Thread() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            StringBuilder sb = new StringBuilder();
                            JmxThreadMonitor.dumpThreadInfo(sb);
                            m_LastThreadDump = System.currentTimeMillis();
                            sb.append("Thread dump generated in [").append(m_LastThreadDump - start).append("] millis");
                            LOG.error(sb.toString());
                        }
                    }.start();
                }
            }
        }
        return rt;
    }

    /*-------------------------------------------------------------------
     * PROTECTED METHODS
     *-------------------------------------------------------------------*/

    /*
     * @param p_Reusable the thread for which we need to reserve execution
     */
    protected void reserveReusableThread(ReusableThread p_Reusable) {
        p_Reusable.reserve();
    }

    /*-------------------------------------------------------------------
     * PRIVATE METHODS
     *-------------------------------------------------------------------*/

    /**
     * Generates the next number in the sequence of new thread names.
     */
    private synchronized int nextThreadNum() {
        // Synchronized on the pool monitor; numbers start at 1 and are shared with
        // createReusableThread().
        return ++m_ThreadNum;
    }

    /*-------------------------------------------------------------------
     * PUBLIC METHODS
     *-------------------------------------------------------------------*/

    /**
     * Create a new reusable thread, outside of the pool, with the given runnable
     * set. The thread is not started.
     * 
     * @param p_Runnable the Runnable to execute
     * @return ReusableThread holding the given runnable
     * @see #allocateThread(Runnable) For another way to reuse Threads.
     */
    protected ReusableThread createReusableThread(Runnable p_Runnable) {
        // Not in the allocated list, so freeResource() never adds it to the pool after a run.
        ReusableThread t = new ReusableThread(m_Name + "_" + nextThreadNum());
        t.setRunnable(p_Runnable);
        return t;
    }

    protected Runnable getRunnable(ReusableThread p_Thread) {
        return p_Thread.m_Runnable;
    }

    @Override
    public String toString() {
        return "name [" + m_Name + "] min [" + m_MinSize + "] threshold [" + m_Threshold + "] max [" + m_MaxSize
                + "] allocated [" + (m_AllocatedResources == null ? "n/a" : m_AllocatedResources.size())
                + "] free [" + (m_FreeResources == null ? "n/a" : m_FreeResources.size()) + "] created threads ["
                + m_ThreadNum + "]";
    }

    /*-------------------------------------------------------------------
     * CLASS ReusableThread
     *-------------------------------------------------------------------*/

    /**
     * Extension for Thread class that adds the capability of executing many
     * different Runnable tasks instead of running exactly one.
     */
    public class ReusableThread extends Thread {

        /*-------------------------------------------------------------------
         * MEMBERS
         *-------------------------------------------------------------------*/

        private Runnable m_Runnable = null;
        /**
         * Cleared when the thread resumes for a run, and set again when the run ends.
         */
        private boolean m_IsAvailable = true;
        /**
         * Set by setRunnable() or reserve() and cleared after each run. If set before the thread
         * waits, the next runnable runs without waiting.
         */
        private boolean m_IsReserved = false;
        private boolean m_IsRetired = false;
        /**
         * Every flag change and the wait/notify between run(), start() and retire() use this
         * monitor.
         */
        private Object m_InternalLock = new Object[0];
        /**
         * allocateThread() may set this to null, which drops the INF suffix from the slow-run
         * warning.
         */
        private String m_AdditionalLog = "empty";

        /*-------------------------------------------------------------------
         * CONSTRUCTORS
         *-------------------------------------------------------------------*/

        /**
         * Sole constructor, is visible only to instantiate a new thread directly.
         * 
         * @param p_Name the new thread name
         */
        protected ReusableThread(String p_Name) {
            super(p_Name);
        }

        /*-------------------------------------------------------------------
         * SETTERS / GETTERS
         *-------------------------------------------------------------------*/

        protected void setAdditionalLog(String p_AdditionalLog) {
            m_AdditionalLog = p_AdditionalLog;
        }

        /*-------------------------------------------------------------------
         * Thread INTERFACE
         *-------------------------------------------------------------------*/

        /**
         * Continuously runs the runnables set by the pool, executing them in the
         * current thread.
         * <p>
         * After every execution of the runnable, the thread is assigned an available
         * status.
         * <p>
         * At the end of every iteration the thread is removed from the pool Allocated
         * resources collection and freed, it then waits for another iteration where the
         * m_Runnable field can be refreshed.
         */
        @Override
        public void run() {
            // The run method must be called in the current thread itself and not
            // by any other objects, so check -->
            if (Thread.currentThread() != this) {
                // Stops a direct run() call from executing the runnable on the calling thread.
                LOG.error("*** " + this.getClass().getName()
                        + ": The run method for this thread cannot be called by a different thread.");
                return;
            }

            while (!m_IsRetired) {
                // Log the time elapsed for this run. Note that even if there is an error this
                // will log the time.
                long time = System.currentTimeMillis();
                try {
                    // Catching Throwable keeps the thread looping and returning to the pool even
                    // after an Error.
                    m_Runnable.run();
                } catch (Throwable ex) {
                    LOG.error("*** " + this.getClass().getName() + "Uncaught exception in thread " + getName());
                    ex.printStackTrace();
                }
                // log time, if required
                if (m_TimeLog > -1) {
                    // For example, with m_TimeLog at 500, a 750 ms run logs "Execution time is
                    // 750".
                    time = System.currentTimeMillis() - time;
                    if (time >= m_TimeLog) {
                        String warning = "*** [Thread " + getName() + "], Execution time is " + time;
                        if (m_AdditionalLog != null) {
                            warning += " - INF: " + m_AdditionalLog;
                        }
                        LOG.warn(warning);
                    }
                }

                // Now that run has been called remove this from the pool Allocated
                // resources collection and free it, adding to the free resources, so that
                // this object can be used again.
                // This is done even if an exception is thrown.
                synchronized (m_InternalLock) {
                    // Reset before freeResource() so the pool can hand the thread out and
                    // setRunnable() accepts it.
                    m_IsAvailable = true;
                    m_IsReserved = false;
                }

                // Called outside m_InternalLock. destroyResourcePool() holds the pool monitor and
                // then takes this lock through retire(), so holding them in the opposite order
                // could deadlock. If the pool is destroyed or over the threshold, this call
                // retires the thread.
                freeResource(this);

                synchronized (m_InternalLock) {
                    // If the thread has been retired it is necessary to exit this
                    // method and not wait at the next synchronized section.
                    if (m_IsRetired) {
                        // Goes back to the loop condition, which ends the loop.
                        continue;
                    }
                    // Wait only in case the thread has not been reserved, which means
                    // that the pool has allocated it with a new runnable.
                    if (!m_IsReserved) {
                        // We only clean-up the runnable before waiting only if this is required by the
                        // pool configuration.
                        if (m_ResetReusableThreads) {
                            m_Runnable = null; // hint to the GC
                        }
                        // The retired and reserved flags are checked under the same lock that
                        // start() and retire() notify on, so a wake-up cannot be lost between the
                        // check and the wait. A start() that reaches the thread after its runnable
                        // already ran finds it unreserved, and it keeps waiting.
                        while (!m_IsReserved && !m_IsRetired) {
                            try {
                                this.m_InternalLock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // Marks the thread busy so setRunnable() rejects it until this run ends.
                    m_IsAvailable = false;
                }
            }
            m_AdditionalLog = null;
        }

        /**
         * Defines and sets the new runnable object to use for the next invocation of
         * #run(). In case the current run method is still being executed, an
         * IllegalThreadStateException is thrown.
         */
        private void setRunnable(Runnable p_NewRunnable) {
            synchronized (m_InternalLock) {
                // Rejects a thread that is still running or already reserved.
                if (isAvailable()) {
                    m_Runnable = p_NewRunnable;
                } else {
                    throw new IllegalThreadStateException("This thread is already in use.");
                }
                // Reserve the thread to allow a new iteration to re-use the
                // thread
                reserve();
            }
        }

        /**
         * Reserves this object. This is necessary in case the runnable object needs
         * some addition configuration before start executing.
         */
        protected void reserve() {
            synchronized (m_InternalLock) {
                m_IsReserved = true;
            }
        }

        /**
         * Starts the thread execution if thread is in its initialization or pool
         * creation phase.
         * <p>
         * After the initial execution start, the thread is notified and allowed to
         * continue it's execution.
         * 
         * @see java.lang.Thread#start()
         */
        @Override
        public void start() {
            // The first call launches the thread; later calls wake the loop waiting for its next
            // runnable.
            if (!isAlive()) {
                super.start();
            } else {
                synchronized (m_InternalLock) {
                    // Only reaches a waiting thread. A reserved thread skipped the wait and runs
                    // without this.
                    m_InternalLock.notify();
                }
            }
        }

        /**
         * This thread's status is set as not available as soon as the thread is
         * retrieved from the pool and will become available again when the runnable
         * object has completed it's execution.
         * 
         * @return boolean true if the thread is available and has not yet been reserved
         */
        private boolean isAvailable() {
            synchronized (m_InternalLock) {
                return m_IsAvailable && !m_IsReserved;
            }
        }

        /**
         * Retires this thread, letting its run loop end.
         */
        private void retire() {
            synchronized (m_InternalLock) {
                m_IsRetired = true;
                // Without this notify, a thread waiting between runs would never see the flag.
                this.m_InternalLock.notify(); // wake it up so that it cleans up naturally
            }
        }

    } // COMPLETED CLASS ReusableThread

}
