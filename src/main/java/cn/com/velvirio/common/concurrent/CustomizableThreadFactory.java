/*
 * Builds threads for executors, each named by the prefix plus a counter. Each thread gets the
 * group, priority and daemon flag held in the fields when it is created, so the setters affect
 * only threads made after the change.
 */
package cn.com.velvirio.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomizableThreadFactory implements ThreadFactory {

	private final String namePrefix;
	private boolean daemon;
	private int threadPriority;
	private ThreadGroup threadGroup;

	/**
	 * This counter is shared by all calls and incremented atomically, so concurrent newThread
	 * calls never hand out the same number. Numbering starts at 1, giving "worker-1", "worker-2"
	 * for the prefix "worker-".
	 */
	private final AtomicInteger threadCount = new AtomicInteger(0);

	public CustomizableThreadFactory(String namePrefix) {
		this(namePrefix, false);
	}

	public CustomizableThreadFactory(String namePrefix, boolean daemon) {
		this(namePrefix, daemon, Thread.NORM_PRIORITY);
	}

	public CustomizableThreadFactory(String namePrefix, boolean daemon, int threadPriority) {
		this(namePrefix, daemon, threadPriority, null);
	}

	public CustomizableThreadFactory(String namePrefix, boolean daemon, int threadPriority, ThreadGroup threadGroup) {
		this.namePrefix = namePrefix;
		this.daemon = daemon;
		this.threadPriority = threadPriority;
		this.threadGroup = threadGroup;
	}

	@Override
	public Thread newThread(Runnable r) {
		// With a null group, the Thread constructor places the thread in the security manager's
		// group or the creating thread's group.
		final Thread thread = new Thread(getThreadGroup(), r, nextThreadName());
		// setPriority throws IllegalArgumentException for values outside
		// Thread.MIN_PRIORITY..Thread.MAX_PRIORITY and caps the value at the group's maximum.
		thread.setPriority(getThreadPriority());
		thread.setDaemon(isDaemon());
		return thread;
	}

	protected String nextThreadName() {
		return getNamePrefix() + this.threadCount.incrementAndGet();
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public boolean isDaemon() {
		return daemon;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public int getThreadPriority() {
		return threadPriority;
	}

	public void setThreadPriority(int threadPriority) {
		this.threadPriority = threadPriority;
	}

	public ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	public void setThreadGroup(ThreadGroup threadGroup) {
		this.threadGroup = threadGroup;
	}
}
