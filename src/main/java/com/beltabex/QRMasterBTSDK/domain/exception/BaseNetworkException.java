package com.beltabex.QRMasterBTSDK.domain.exception;

/**
 * 用于网络错误
 */
public abstract class BaseNetworkException extends Exception {
	/**
	 * The underlying cause is kept here as well as being passed to Exception, and it may be
	 * replaced later.
	 */
	private Throwable originalException;

	public BaseNetworkException(Throwable originalException) {
		this.originalException = originalException;
	}

	public Throwable getOriginalException() {
		return originalException;
	}

	/**
	 * This changes only this field, not the cause held by Exception.
	 */
	public void setOriginalException(Throwable originalException) {
		this.originalException = originalException;
	}
}
