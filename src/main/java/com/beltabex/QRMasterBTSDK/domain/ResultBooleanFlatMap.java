/*
 * flatMap function for Result responses whose data is ignored: a success status emits true, and
 * any other status emits an error carrying the Result.
 */
package com.beltabex.QRMasterBTSDK.domain;

import com.beltabex.QRMasterBTSDK.Config;
import com.beltabex.QRMasterBTSDK.domain.exception.NetworkResultException;
import com.beltabex.QRMasterBTSDK.domain.pojo.Result;

import rx.Observable;
import rx.functions.Func1;

/**
 * 描述：Result<Void>的处理，转化为Boolean数据类型，获得数据为200则为true
 */

public class ResultBooleanFlatMap implements Func1<Result, Observable<Boolean>> {
    @Override
    public Observable<Boolean> call(Result result) {
        if (result.status != Config.SERVER_REQUEST_SUCCESS) {
            return Observable.error(new NetworkResultException(null, result));
        }
        // false is never emitted; a failure travels only as an error.
        return Observable.just(true);
    }
}
