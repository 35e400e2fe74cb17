/*
 * Supplies a flatMap function that unwraps Result.data when status equals
 * Config.SERVER_REQUEST_SUCCESS. Otherwise it emits a NetworkResultException carrying the Result,
 * which NetworkApiSubscriber routes to its result-error handling.
 */
package com.beltabex.QRMasterBTSDK.domain;

import com.beltabex.QRMasterBTSDK.Config;
import com.beltabex.QRMasterBTSDK.domain.exception.NetworkResultException;
import com.beltabex.QRMasterBTSDK.domain.pojo.Result;

import rx.Observable;
import rx.functions.Func1;

/**
 * 描述：Result的Data解析
 */

public class NetworkResultFlatMapProvider {

    public static <T> Func1<Result<T>, Observable<T>> getDefault() {
        return new Func1<Result<T>, Observable<T>>() {
            @Override
            public Observable<T> call(Result<T> result) {
                return toObservable(result);
            }

            private Observable<T> toObservable(Result<T> result) {
                if (result.status != Config.SERVER_REQUEST_SUCCESS) {
                    // Any other status becomes an error, so downstream operators never see data
                    // from a failed Result.
                    return Observable.error(new NetworkResultException(null, result));
                }
                return Observable.just(result.data);
            }
        };
    }

}
