/*
 * Signals a missing network connection as an IOException, keeping the underlying error as its
 * cause.
 */
package com.beltabex.QRMasterBTSDK.domain.exception;

import java.io.IOException;

/**
 * 当网络连接不通畅是表示
 */
public class NetworkNoConnectionException extends IOException {
	public NetworkNoConnectionException(Throwable originalException) {
		super(originalException);
	}
}
