package com.evvovia.common.util;

import java.util.ArrayList;

/**
 * This is a basic implementation of a template for generating a pool of
 * resources.
 * <p>
 * Subclasses define how resources are created and cleaned up; the pool manages
 * allocation, reuse and destruction of the resources.
 */
public abstract class ResourcePool<T> {

	/**
	 * Both lists are set to null together by destroyResourcePool(); a null list means the pool is
	 * destroyed.
	 */
	protected ArrayList<T> m_FreeResources = null;
	protected ArrayList<T> m_AllocatedResources = null;

	protected static final int DEFAULT_SIZE = 20;
	protected int m_MinSize;
	protected int m_MaxSize;
	/**
	 * Freed resources beyond this count are cleaned up instead of being kept for reuse.
	 */
	protected int m_Threshold;

	/*-------------------------------------------------------------------
	 * CONSTRUCTORS
	 *-------------------------------------------------------------------*/

	public ResourcePool() {
		this(DEFAULT_SIZE);
	}

	public ResourcePool(int p_Size) {
		// One size sets min, threshold and max alike, for example 20/20/20 by default.
		this(p_Size, p_Size, p_Size);
	}

	public ResourcePool(int p_Min, int p_Threshold, int p_Max) {
		m_MinSize = p_Min;
		m_MaxSize = p_Max;
		m_Threshold = p_Threshold;
		m_FreeResources = new ArrayList<T>(p_Threshold);
		m_AllocatedResources = new ArrayList<T>(p_Max);
	}

	/**
	 * Initializes the pool, this method can be overriden in subclasses to
	 * initialize more resources or add more protection in case of exceptions.
	 */
	public void init() {
		// Not synchronized and not called by the constructors, so a pool starts empty unless
		// init() runs. Pre-created resources go to the free list.
		for (int i = 0; i < m_MinSize; ++i) {
			m_FreeResources.add(createResource());
		}
	}

	/**
	 * Template method that creates a new resource.
	 */
	protected abstract T createResource();

	/**
	 * Template method that cleans up a resource.
	 */
	protected abstract void cleanUpResource(T p_Resource);

	/**
	 * Cleans-up the pool's resources.
	 */
	public synchronized void destroyResourcePool() {
		// A second call returns here, so destroying twice, or finalizing after an explicit
		// destroy, does nothing.
		if (m_FreeResources == null && m_AllocatedResources == null) {
			return;
		}
		for (T el : m_FreeResources) {
			cleanUpResource(el);
		}
		for (T el : m_AllocatedResources) {
			cleanUpResource(el);
		}
		m_FreeResources = null;
		m_AllocatedResources = null;
		// Waiting allocations wake up, see the destroyed pool and return null.
		notifyAll();
	}

	@Override
	protected void finalize() throws Throwable {
		destroyResourcePool();
		super.finalize();
	}

	/**
	 * @see #allocateResource(long)
	 */
	protected synchronized T allocateResource() {
		// Zero means wait without limit while the pool is exhausted.
		return allocateResource(0);
	}

	/**
	 * Allocates a free resource to the caller. It returns null if the timeout has
	 * been reached before any resource is available.
	 * <p>
	 * Returns null also if the pool has been destroyed, or if the waiting thread is
	 * interrupted; the interrupt status is kept.
	 * <p>
	 * The retrieved resource is added to the m_AllocatedResources collection.
	 * <p>
	 * Note that an invocation can specify a wait timeout value. This wait timeout
	 * specifies how long the method will wait, while the pool is exhausted, before
	 * giving up.
	 * <p>
	 * There's a special case for the value passed as wait timeout. Specifying 0
	 * will cause the method to wait forever. This is due to the Object.wait()
	 * method definition. A negative value returns null at once while the pool is
	 * exhausted.
	 * 
	 * @param p_MaxWaitTime the maximum number of milliseconds for which the method
	 *                      will hold until there is some threads in the pool.
	 * @return the allocated resource
	 */
	protected synchronized T allocateResource(long p_MaxWaitTime) {
		if (m_FreeResources == null || m_AllocatedResources == null) {
			return null;
		}

		long waitTime = p_MaxWaitTime;
		// Waits only if nothing is free and max resources are allocated. Below max, a new resource
		// is created on demand.
		while (m_FreeResources.isEmpty() && m_AllocatedResources.size() == m_MaxSize) {
			if (waitTime <= 0) {
				if (waitTime == 0) {
					try {
						// An interrupt keeps its status and ends the wait with null.
						wait();
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						return null;
					}
				} else {
					return null;
				}
				if (m_FreeResources == null) {
					return null;
				}
				continue;
			}
			long start = System.currentTimeMillis();
			try {
				wait(waitTime);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return null;
			}
			if (m_FreeResources == null) {
				return null;
			}
			long end = System.currentTimeMillis();
			// The budget shrinks by the time actually waited. For example, 1000 ms with a wake-up
			// after 400 leaves 600 for the next wait.
			waitTime -= end - start;
			if (waitTime > 0) {
				continue;
			} else if (m_FreeResources.isEmpty()) {
				return null;
			} else {
				break;
			}
		}
		T resource = null;
		// Reaching here with an empty free list means fewer than max are allocated.
		if (m_FreeResources.isEmpty()) {
			resource = createResource();
		} else {
			// Takes from the end, so the most recently freed resource is reused first.
			resource = m_FreeResources.remove(m_FreeResources.size() - 1);
		}
		m_AllocatedResources.add(resource);
		return resource;
	}

	/**
	 * Returns an allocated resource back to the resource pool.
	 * <p>
	 * If the resource is freed twice, nothing happens.
	 * <p>
	 * This method is synchronized so that the pool modifications can only occur
	 * between invocations that are synchronized on the pool's object.
	 * <p>
	 * When a thread is freed, the notify() method is called so that any waiting
	 * threads can continue their execution.
	 * 
	 * @param p_Resource the resource that needs to be freed
	 */
	protected synchronized void freeResource(T p_Resource) {
		// After destroy, returned resources are cleaned up, not pooled.
		if (m_AllocatedResources == null) {
			// This is when the pool has been shut down, the resource must
			// be cleaned-up.
			cleanUpResource(p_Resource);
			return;
		}
		// Remove the resource and put it in the pool unless it's not allocated;
		// if it is not allocated it has already been freed.
		boolean removed = m_AllocatedResources.remove(p_Resource);
		if (removed) {
			// A resource that is not in the allocated list is ignored, which makes a double free
			// harmless.
			if (m_FreeResources.size() < m_Threshold) {
				m_FreeResources.add(p_Resource);
			} else {
				cleanUpResource(p_Resource);
			}
		}
		// Called even when nothing was removed. Any removal frees an allocation slot, even if the
		// resource was cleaned up.
		notify();
	}

}
