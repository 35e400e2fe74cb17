/*
 * Marks a server-side error, wrapping the underlying error in the base network exception.
 */
package com.beltabex.QRMasterBTSDK.domain.exception;

/**
 * 用于服务器错误
 */
public class NetworkServerException extends BaseNetworkException {
	public NetworkServerException(Throwable originalException) {
		super(originalException);
	}
}
