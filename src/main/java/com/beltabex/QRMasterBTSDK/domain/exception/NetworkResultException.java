/*
 * Marks a network result that failed validation; it carries the underlying error plus the received
 * Result, which can be replaced later.
 */
package com.beltabex.QRMasterBTSDK.domain.exception;

import com.beltabex.QRMasterBTSDK.domain.pojo.Result;

/**
 * 用于网络结果的校验错误
 */
public class NetworkResultException extends BaseNetworkException {
	private Result result;

	public NetworkResultException(Throwable originalException, Result result) {
		super(originalException);
		this.result = result;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
