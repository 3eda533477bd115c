package cn.com.velvirio.common.cache;

/**
 * 真正执行的内容
 * 
 * @param <R>
 *            执行结果
 * @param <T>
 *            执行参数
 */
public interface ExecuteCacheAction<R, T> {
	/**
	 * 执行操作
	 * 
	 * @param param
	 *            执行参数
	 * @return 执行结果
	 */
	public R execute(T param);
}
