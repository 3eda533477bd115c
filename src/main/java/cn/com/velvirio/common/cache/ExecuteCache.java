package cn.com.velvirio.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 执行缓存，主要是限制执行频率
 * 
 * @param <R>
 *            执行正，返回值类型
 * @param <T>
 *            执行参数类型
 */
public class ExecuteCache<R, T> {

	/**
	 * 存放执行结果，带有时间戳
	 * 
	 * @param <R>
	 */
	private static final class ExeRet<R> {
		R result;
		Object param; // 执行参数
		long timestamp; // 执行时间

		ExeRet(R result, Object param) {
			this.result = result;
			this.param = param;
			timestamp = System.currentTimeMillis();
		}
	}

	/**
	 * 真正执行的内容
	 */
	private ExecuteCacheAction<R, T> action;
	/**
	 * 缓存有效期，单位：毫秒
	 */
	private long cacheTimeout;

	public long getCacheTimeout() {
		return cacheTimeout;
	}

	public void setCacheTimeout(long cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}

	private Map<Integer, ExeRet<R>> cache = new HashMap<Integer, ExeRet<R>>();
	private Lock lock;

	public ExecuteCache(ExecuteCacheAction<R, T> action) {
		this(action, 500);
	}

	/**
	 * 
	 * @param action
	 * @param cacheTimeout
	 *            毫秒
	 */
	public ExecuteCache(ExecuteCacheAction<R, T> action, long cacheTimeout) {
		if (action == null) {
			throw new IllegalArgumentException("'action' can't be null!");
		}
		this.action = action;
		this.cacheTimeout = cacheTimeout;
		lock = new ReentrantLock(false);
	}

	public R execute(T param) {
		// The key is the hash code, so parameters with equal hash codes share one cache slot; a
		// result is reused only for an equal parameter. A null parameter uses Integer.MIN_VALUE.
		Integer key = param == null ? Integer.MIN_VALUE : param.hashCode();
		lock.lock();
		try {
			// 如果没有缓存，或缓存已过期，则重新执行
			long time = System.currentTimeMillis();
			ExeRet<R> ret = cache.get(key);
			// A result is reused while its age is at most cacheTimeout. With 500 ms and a result
			// computed at t=1000, calls up to t=1500 reuse it and a call at t=1501 runs the action
			// again.
			if (ret == null || !Objects.equals(ret.param, param) || time - ret.timestamp > cacheTimeout) {
				// The action runs while the lock is held, so concurrent callers wait. If it
				// throws, the previous entry stays in the cache.
				ret = new ExeRet<R>(action.execute(param), param);
				cache.put(key, ret);
			}
			return ret.result;
		} finally {
			lock.unlock();
		}
	}
}
