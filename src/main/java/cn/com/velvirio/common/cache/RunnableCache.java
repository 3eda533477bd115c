/*
 * Throttles a wrapped Runnable so that it runs at most once per cacheTimeout window, and calls
 * made inside the window are folded into one delayed rerun. Each call takes the lock and runs the
 * action at once if the window has passed. Otherwise it asks executeDelay to queue a single retry
 * on a scheduler thread created on first need. That retry takes the same reentrant lock and goes
 * through run again.
 */
package cn.com.velvirio.common.cache;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 缓存定时执行任务，如果某次要处理的数据离上次处理时间不是很长，那么就会延迟执行
 */
public class RunnableCache implements Runnable {

	private Runnable action;
	/**
	 * 多长时间内不重复执行，单位：毫秒
	 */
	private long cacheTimeout;

	public long getCacheTimeout() {
		return cacheTimeout;
	}

	public void setCacheTimeout(long cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}

	/**
	 * 记录上次执行时间
	 */
	private long lastRunTime = 0;

	private Lock lock;
	private ScheduledExecutorService executeService = null;
	private boolean waitingForRun = false;

	public RunnableCache(Runnable action) {
		this(action, 50);
	}

	public RunnableCache(Runnable action, long cacheTimeout) {
		if (action == null) {
			throw new IllegalArgumentException("'action' can't be null!");
		}
		this.action = action;
		this.cacheTimeout = cacheTimeout;
		lock = new ReentrantLock(false);
	}

	public void dispose() {
		if (executeService != null) {
			executeService.shutdown();
			executeService = null;
		}
	}

	public void execute() {
		run();
	}

	@Override
	public void run() {
		lock.lock();
		try {
			long time = System.currentTimeMillis();
			if (action != null) {
				// lastRunTime starts at 0, so with any ordinary timeout the first call runs at
				// once. With cacheTimeout 50 and a run at 1000, a call at 1020 is deferred, and
				// the retry fires about 50 ms later, at 1070, where 70 > 50 lets it run.
				if (time - lastRunTime > cacheTimeout) {
					lastRunTime = time;
					// The action runs while the lock is held, so other callers and the queued
					// retry wait until it returns.
					action.run();
				} else {
					executeDelay(cacheTimeout);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The executor is created on first need. After dispose, a later delay creates a new one. Only
	 * the queued run clears the pending flag, so calls made while it waits queue nothing more.
	 */
	private void executeDelay(long delay) {
		if (waitingForRun) {
			return;
		}
		if (executeService == null) {
			executeService = Executors.newSingleThreadScheduledExecutor();
		}
		waitingForRun = true;
		executeService.schedule(() -> {
			lock.lock();
			try {
				waitingForRun = false;
				run();
			} finally {
				lock.unlock();
			}
		}, delay, TimeUnit.MILLISECONDS);
	}
}
