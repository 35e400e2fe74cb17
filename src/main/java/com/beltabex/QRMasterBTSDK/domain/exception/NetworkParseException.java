/*
 * Marks a failure to parse network data, wrapping the underlying error.
 */
package com.beltabex.QRMasterBTSDK.domain.exception;

/**
 * 用于网络数据的解析错误
 */
public class NetworkParseException extends BaseNetworkException {
	public NetworkParseException(Throwable originalException) {
		super(originalException);
	}
}
