package com.beltabex.QRMasterBTSDK.fetcher;

import android.util.Log;

import com.beltabex.QRMasterBTSDK.domain.NetworkApi;
import com.beltabex.QRMasterBTSDK.domain.NetworkApiSubscriber;
import com.beltabex.QRMasterBTSDK.domain.ResultBooleanFlatMap;
import com.beltabex.QRMasterBTSDK.domain.pojo.Result;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Sends the record of an open to the server, on the io scheduler; nobody waits for the answer.
 * The record's type is "1" for an open door and "0" for a failure; charge is the lock's battery.
 */
class RecordReporter {

    private static final String TYPE_SUCCESS = "1";
    private static final String TYPE_FAILURE = "0";

    /**
     * By card number (method 1).
     */
    static void report(String accountSid, String token, String cardNo, boolean isOpenSuccess, String charge) {
        // Only the request is built here; send subscribes to it, and that is where it starts.
        send(NetworkApi.getInstance().doorRecord(accountSid, token, cardNo, type(isOpenSuccess), charge));
    }

    /**
     * By the record token of a decoded record string (method 3).
     */
    static void report(String recordToken, boolean isOpenSuccess, String charge) {
        send(NetworkApi.getInstance().doorRecord(recordToken, type(isOpenSuccess), charge));
    }

    /**
     * By community, building, floor and room numbers (method 2).
     */
    static void report(String accountSid, String token, String communityNo, String buildNo, String floorNo,
                       String roomNo, boolean isOpenSuccess, String charge) {
        send(NetworkApi.getInstance().doorRecordByRoom(accountSid, token, communityNo, buildNo, floorNo, roomNo,
                type(isOpenSuccess), charge));
    }

    private static String type(boolean isOpenSuccess) {
        return isOpenSuccess ? TYPE_SUCCESS : TYPE_FAILURE;
    }

    /**
     * subscribeOn(io) keeps the network call off the calling thread, so report returns at once. A
     * failed record reaches no caller; it is only logged with its status.
     */
    private static void send(Observable<Result> record) {
        record.flatMap(new ResultBooleanFlatMap())
                .subscribeOn(Schedulers.io())
                .subscribe(new NetworkApiSubscriber<Boolean>() {
                    // Whether the server kept the record is ignored; nothing reads the Boolean.
                    @Override
                    public void onNext(Boolean reported) {
                    }

                    @Override
                    public void onErrorMsg(String message, int status) {
                        Log.w("RecordReporter", "record not kept: " + status + " " + message);
                    }
                });
    }
}
