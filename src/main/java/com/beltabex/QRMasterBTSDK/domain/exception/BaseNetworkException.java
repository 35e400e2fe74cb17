package com.beltabex.QRMasterBTSDK.domain.exception;

/**
 * 用于网络错误
 */
public abstract class BaseNetworkException extends Exception {
	/**
	 * The underlying exception is kept here, not as Exception's cause, and it may be replaced
	 * later.
	 */
	private Throwable originalException;

	public BaseNetworkException(Throwable originalException) {
		this.originalException = originalException;
	}

	public Throwable getOriginalException() {
		return originalException;
	}

	public void setOriginalException(Throwable originalException) {
		this.originalException = originalException;
	}
}
