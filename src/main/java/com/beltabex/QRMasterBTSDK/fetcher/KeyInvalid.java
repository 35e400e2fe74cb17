/*
 * Asks the network API to cancel a card by number, using the id and token given at construction,
 * and reports the outcome to a KeyInvalidListener. Both cancelCard overloads go through the
 * two-argument one, which stores the listener before the request. The subscriber reads the
 * listener when the response arrives.
 */
package com.beltabex.QRMasterBTSDK.fetcher;

import com.beltabex.QRMasterBTSDK.domain.NetworkApi;
import com.beltabex.QRMasterBTSDK.domain.NetworkApiSubscriber;
import com.beltabex.QRMasterBTSDK.domain.ResultBooleanFlatMap;
import com.beltabex.QRMasterBTSDK.fetcher.listener.KeyInvalidListener;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class KeyInvalid {

    private String id;
    private String token;
    /**
     * A null listener makes both callbacks no-ops.
     */
    private KeyInvalidListener invalidListener;

    public KeyInvalid(String id, String token) {
        this(id, token, null);
    }

    public KeyInvalid(String id, String token, KeyInvalidListener listener) {
        this.id = id;
        this.token = token;
        this.invalidListener = listener;
    }

    public KeyInvalidListener getListener() {
        return invalidListener;
    }

    public void setListener(KeyInvalidListener listener) {
        this.invalidListener = listener;
    }

    public void cancelCard(String cardNo, KeyInvalidListener listener) {
        setListener(listener);
        // observeOn comes before flatMap here, so ResultBooleanFlatMap runs on the main thread.
        NetworkApi.getInstance()
                .cancelCard(id, token, cardNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new ResultBooleanFlatMap())
                .subscribe(new NetworkApiSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        handleCancelled(aBoolean);
                    }

                    @Override
                    public void onErrorMsg(String msg, int code) {
                        if (getListener() != null) {
                            getListener().onError(msg, code);
                        }
                    }

                    // onSuccess takes no argument, so the boolean from the flat map is not passed
                    // on.
                    public void handleCancelled(Boolean cancel) {
                        if (getListener() != null) {
                            getListener().onSuccess();
                        }
                    }
                });
    }

    /**
     * Sends with the currently stored listener.
     */
    public void cancelCard(String cardNo) {
        this.cancelCard(cardNo, invalidListener);
    }
}
