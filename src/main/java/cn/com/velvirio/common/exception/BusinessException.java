/*
 * Checked exception that carries an integer error code alongside its message, read back with
 * getCode.
 */
package cn.com.velvirio.common.exception;

/**
 * 业务异常，带有错误码
 */
public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * 错误码
	 */
	private final int code;

	public BusinessException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
