/*
 * Marks a network error of no known kind, wrapping the underlying error.
 */
package com.beltabex.QRMasterBTSDK.domain.exception;

/**
 * 用于未知错误
 */
public class NetworkUnknownException extends BaseNetworkException {
	public NetworkUnknownException(Throwable originalException) {
		super(originalException);
	}
}
