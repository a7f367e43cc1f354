package com.evvovia.common.daemon;

/**
 * A thread that can signal super-routines that it is alive and cleans up automatically when it
 * dies.<br>
 * <br>
 * This class is immensely important to manage long-running threads properly. The {@link #isRunning()}
 * method is essential to help double-check that a thread is actually still running. Whenever a thread
 * needs to be aborted or in some cases in general the {@link #destroy()} method can be used that will
 * safely and quickly cleanup the thread.<br>
 * <br>
 * You can either subclass <code>DaemonThread</code> to implement a specific thread or provide an
 * implementation of the {@link DaemonRunnable} interface as runnable object or provide the run method
 * directly with the {@link #daemonRun()} method.
 *
 * @see DaemonRunnable
 * @see #daemonRun()
 */
public abstract class DaemonThread extends Thread {
	private static int s_ThreadNumber = 0;

	private boolean m_IsRunning = false;
	/**
	 * Guards m_IsRunning and is the monitor the daemon waits on in waitFor/waitForNotification and
	 * that destroy/notifyDaemon notify.
	 */
	private Object m_SignalLock = new int[] {};
	private DaemonRunnable m_Runnable;
	private boolean m_BlockOnDestroy = false;

	public interface DaemonRunnable {
		public void daemonRun(DaemonThread p_Thread);
	}

	/**
	 * Creates and returns a new daemon thread.
	 */
	public DaemonThread() {
		this(null, null, null);
	}

	/**
	 * Creates and returns a new daemon thread implementing <code>p_Target</code>'s <code>daemonRun</code>
	 * method.
	 *
	 * @param p_Target
	 *     an object that implements the <code>daemonRun</code> method for this thread
	 */
	public DaemonThread(DaemonRunnable p_Target) {
		this(null, p_Target, null);
	}

	/**
	 * Creates and returns a new daemon thread implementing <code>p_Target</code>'s <code>daemonRun</code>
	 * method and having the specified <code>p_Group</code> as thread group.
	 *
	 * @param p_Group
	 *     the thread group this daemon is added to
	 * @param p_Target
	 *     an object that implements the <code>daemonRun</code> method for this thread
	 */
	public DaemonThread(ThreadGroup p_Group, DaemonRunnable p_Target) {
		this(p_Group, p_Target, null);
	}

	/**
	 * Creates and returns a new daemon thread having <code>p_Name</code> as name.
	 *
	 * @param p_Name
	 *     name of the new daemon thread
	 */
	public DaemonThread(String p_Name) {
		this(null, null, p_Name);
	}

	/**
	 * Creates and returns a new daemon thread having <code>p_Name</code> as name and specified
	 * <code>p_Group</code> as thread group.
	 *
	 * @param p_Group
	 *     the thread group this daemon is added to
	 * @param p_Name
	 *     name of the new daemon thread
	 */
	public DaemonThread(ThreadGroup p_Group, String p_Name) {
		this(p_Group, null, p_Name);
	}

	/**
	 * Creates and returns a new daemon thread having <code>p_Name</code> as name implementing
	 * <code>p_Target</code>'s <code>daemonRun</code> method.
	 *
	 * @param p_Target
	 *     an object that implements the <code>daemonRun</code> method for this thread
	 * @param p_Name
	 *     name of the new daemon thread
	 */
	public DaemonThread(DaemonRunnable p_Target, String p_Name) {
		this(null, p_Target, p_Name);
	}

	/**
	 * Creates and returns a new daemon thread having <code>p_Name</code> as name implementing
	 * <code>p_Target</code>'s <code>daemonRun</code> method and having the specified
	 * <code>p_Group</code> as thread group.
	 *
	 * @param p_Group
	 *     the thread group this daemon is added to
	 * @param p_Target
	 *     an object that implements the <code>daemonRun</code> method for this thread
	 * @param p_Name
	 *     name of the new daemon thread
	 */
	public DaemonThread(ThreadGroup p_Group, DaemonRunnable p_Target, String p_Name) {
		// The real name is set on the next line because generateThreadName() needs getClass(),
		// which cannot be called before super() returns.
		super(p_Group, null, "dummy");

		setName(p_Name != null ? p_Name : generateThreadName());
		m_Runnable = p_Target;
		// Must happen before start(). The JVM can exit while these threads are still running.
		setDaemon(true);
	}

	/**
	 * Causes a {@link #destroy} call from another thread to wait until this thread has
	 * terminated.<br>
	 * <br>
	 * Default behaviour is to not block.
	 *
	 * @param p_Block
	 *     <code>true</code> if destroy should block until this thread has terminated,
	 *     <code>false</code> otherwise
	 */
	public void setBlockOnDestroy(boolean p_Block) {
		m_BlockOnDestroy = p_Block;
	}

	/**
	 * Declare final to prevent subclasses from overwriting.<br>
	 * <br>
	 * Important: Custom behaviour must be implemented in {@link #daemonRun()}!
	 *
	 * @see #daemonRun()
	 */
	@Override
	public final void run() {
		// run() is public, so a direct call would execute daemonRun and destroy() on the caller's
		// thread. Only the thread itself may run it.
		if (this != Thread.currentThread()) {
			throw new IllegalThreadStateException("run() on daemon thread [" + getName() + "] called from different thread [" + Thread.currentThread().getName() + "]");
		}

		// The finally always ends in destroy(), so isRunning() turns false and cleanup() runs even
		// when daemonRun throws. If destroy() was already called, this call does nothing more.
		try {
			if (m_Runnable != null) {
				m_Runnable.daemonRun(this); // delegates call to DaemonRunnable.daemonRun(this)
			} else {
				daemonRun();
			}
		} catch (Throwable th) {
			System.err.println("Uncaught exception in DaemonThread [" + getName() + "]:");
			th.printStackTrace();
		} finally {
			destroy();
		}
	}

	/**
	 * Default implementation, does nothing except exiting immediatelly. Must be overridden by subclasses
	 * in order to implement a thread's behaviour.
	 */
	protected void daemonRun() {
	}

	/**
	 * Indicates whether this daemon thread is currently running.<br>
	 * <br>
	 * This method can and must be used to check whether the thread is still running or it crashed/was
	 * destroyed before.
	 *
	 * @return <code>true</code> if this daemon is currently running, <code>false</code> otherwise
	 */
	public final boolean isRunning() {
		synchronized (m_SignalLock) {
			return m_IsRunning;
		}
	}

	/**
	 * Start the daemon thread. Calls {@link #init()} first before the new thread is started.
	 *
	 * @see #init()
	 */
	@Override
	public final void start() {
		synchronized (m_SignalLock) {
			if (isRunning() || isAlive()) {
				throw new IllegalThreadStateException("Thread has already been started");
			}
			// init() runs on the caller's thread, under the lock, before the new thread exists.
			init();
			// Set before super.start(), so the new thread sees isRunning() true from its first
			// check. Both sides use the same lock, which makes the write visible.
			m_IsRunning = true;
			super.start();
		}
	}

	/**
	 * Call to express the desire that this daemon be destroyed.<br>
	 * <br>
	 * This method does not actually destroy the thread, but rather sets a signal that it should be
	 * destroyed. A running daemon thread should periodically check this signal by calling
	 * {@link #isRunning()} and cleanup resources before calling <code>return</code>. This method
	 * invokes {@link #cleanup()} and calls it before returning.<br>
	 * <br>
	 * Also wakes up the thread if it is waiting and will cause "waitUntil()/waitFor()" calls to end
	 * immediately.
	 *
	 * @see #waitUntil(long)
	 */
	public final void destroy() {
		synchronized (m_SignalLock) {
			if (isRunning()) {
				m_IsRunning = false;
				// A single notify is enough because only the daemon thread itself can wait on this
				// lock (ensureCurrentThread). cleanup() runs under the lock, on whichever thread
				// destroys first, and only once per start.
				m_SignalLock.notify();
				cleanup();
			}
		}
		// Joining its own thread would never return, so a self-destroy (including the one in run's
		// finally) skips it. The join happens outside the lock so the daemon can still take the
		// lock to finish.
		if (m_BlockOnDestroy && Thread.currentThread() != this) {
			try {
				join();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Initialize daemon thread (called from <code>start()</code> method).<br>
	 * <br>
	 * Override to do this daemon's tasks before it starts.
	 *
	 * @see #start()
	 */
	protected void init() {
	}

	/**
	 * Final cleanup of the daemon.<br>
	 * <br>
	 * Override to do this daemon's tasks after it ends execution.
	 */
	protected abstract void cleanup();

	/**
	 * Put the thread into a sleep/wait() state until <code>p_Timestamp</code> has been reached or until
	 * the daemon thread is destroyed.<br>
	 * <br>
	 * If the timestamp is in the past waitUntil will return without waiting.
	 *
	 * @param p_Timestamp
	 *     time when this thread should stop waiting (in normal epoch time using
	 *     <code>System.currentTimeMillis()</code>).
	 * @throws IllegalStateException
	 *     if the thread is not the daemon thread
	 */
	public void waitUntil(long p_Timestamp) throws IllegalStateException {
		// A timestamp in the past gives a non-positive delta, so there is no wait.
		waitFor(p_Timestamp - System.currentTimeMillis());
	}

	/**
	 * Put the thread into a sleep/wait() state for the specified amount of time or until the daemon
	 * thread is destroyed which leads to the wait immediately returning.<br>
	 * <br>
	 * If the time value is not positive waitFor will return without waiting.
	 *
	 * @param p_RelativeTimeMillis
	 *     relative time to how long this thread should stop waiting in milliseconds
	 * @throws IllegalStateException
	 *     if the thread is not the daemon thread
	 */
	public void waitFor(long p_RelativeTimeMillis) throws IllegalStateException {
		// wait(0) means wait with no timeout, so non-positive values must not reach waitForImpl.
		// The thread check still runs so that misuse throws either way.
		if (p_RelativeTimeMillis > 0) {
			waitForImpl(p_RelativeTimeMillis);
		} else {
			ensureCurrentThread();
		}
	}

	protected void waitForNotification() throws IllegalStateException {
		// 0 means no timeout: returns only on notifyDaemon, destroy or an interrupt.
		waitForImpl(0L);
	}

	protected void notifyDaemon() {
		notifyDaemon(null);
	}

	/**
	 * p_Run runs under the lock before the notify, so the woken daemon sees the state it changed.
	 */
	protected void notifyDaemon(Runnable p_Run) {
		synchronized (m_SignalLock) {
			if (p_Run != null) {
				p_Run.run();
			}
			m_SignalLock.notify();
		}
	}

	/**
	 * Same lock as notifyDaemon, but no wakeup.
	 */
	protected void runProtected(Runnable p_Run) {
		synchronized (m_SignalLock) {
			if (p_Run != null) {
				p_Run.run();
			}
		}
	}

	private void waitForImpl(long p_RelativeTimeMillis) throws IllegalStateException {
		ensureCurrentThread();

		try {
			synchronized (m_SignalLock) {
				// Checking under the lock means a destroy that happened before this point is not
				// missed. The wait can also end early (notify, interrupt, spurious wakeup), so
				// callers should re-check isRunning().
				if (isRunning()) {
					m_SignalLock.wait(p_RelativeTimeMillis);
				}
			}
		} catch (InterruptedException ex) {
			// ignore
		}
	}

	protected void ensureCurrentThread() throws IllegalStateException {
		if (Thread.currentThread() != this) {
			throw new IllegalStateException("waitUntil() can only be called from the daemon thread [" + getName() + "] itself, not from thread [" + Thread.currentThread().getName() + "]!");
		}
	}

	private String generateThreadName() {
		int threadNumber = 0;
		synchronized (DaemonThread.class) {
			// Class-wide lock so that threads constructed at the same time get distinct numbers.
			threadNumber = s_ThreadNumber++;
		}
		String fullyQualified = getClass().getName() + "-" + threadNumber;

		// Drops the package, e.g. "com.x.MyDaemon-3" becomes "MyDaemon-3".
		int lastDot = fullyQualified.lastIndexOf('.');

		if (lastDot >= 0 && lastDot + 1 < fullyQualified.length()) {
			return fullyQualified.substring(lastDot + 1);
		} else {
			return fullyQualified;
		}
	}
}
