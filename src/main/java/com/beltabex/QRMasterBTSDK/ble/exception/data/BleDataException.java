/*
 * Superclass of the data exceptions for mismatched results, failed sends and timeouts. Its
 * constructors pass straight through to Exception, so subclasses can fix a message while callers
 * can still attach a cause. The four-argument form is marked for API level N.
 */
package com.beltabex.QRMasterBTSDK.ble.exception.data;

import android.annotation.TargetApi;
import android.os.Build;

public class BleDataException extends Exception {

    public BleDataException() {
    }

    public BleDataException(String detailMessage) {
        super(detailMessage);
    }

    public BleDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public BleDataException(Throwable cause) {
        super(cause);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public BleDataException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
