/*
 * Generic response envelope with a status code, an info message and a typed data payload.
 */
package com.beltabex.QRMasterBTSDK.domain.pojo;

public class Result<T> {
	public static final int STATUS_UNAUTHENTICATED = 401;
	public String info;
    public int status;
    public T data;
}
