/*
 * Asks the network API to create a card and reports the returned string to a KeyGeneratorListener
 * on the Android main thread. The no-argument createCard sends the credentials from the
 * constructor plus whatever the setters have stored in the fields. The other overloads take the
 * card details and an int areaCode as arguments, send those instead, and never write them into the
 * fields. Every overload stores its listener first, and the callbacks read it through getListener
 * when the response arrives, so the last listener stored before then receives it.
 */
package com.beltabex.QRMasterBTSDK.fetcher;

import android.support.annotation.NonNull;

import com.beltabex.QRMasterBTSDK.domain.NetworkApi;
import com.beltabex.QRMasterBTSDK.domain.NetworkApiSubscriber;
import com.beltabex.QRMasterBTSDK.domain.NetworkResultFlatMapProvider;
import com.beltabex.QRMasterBTSDK.fetcher.listener.KeyGeneratorListener;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class KeyGenerator {

    /**
     * Sent with every createCard request, from any overload.
     */
    private String accountSid;
    private String token;

    /**
     * The fields from mobile to endTime are read only by the no-argument createCard; a field never
     * set is sent as null.
     */
    private String mobile;
    private String communityNo;

    private String buildNo;
    private String floorNo;
    private String roomNo;

    private String startTime;
    private String endTime;

    /**
     * Shared by all createCard calls; a call passing a listener replaces it for later calls too,
     * and a null listener means results are dropped by the null checks.
     */
    private KeyGeneratorListener listener;

    public KeyGenerator(String accountSid, String token) {
        this(accountSid, token, null);
    }

    public KeyGenerator(String accountSid, String token, KeyGeneratorListener listener) {
        this.accountSid = accountSid;
        this.token = token;
        this.listener = listener;
    }

    public void createCard() {
        setListener(listener);
        // Runs the request on the io scheduler and delivers on the main thread; the default flat
        // map reduces the response to its String payload.
        NetworkApi.getInstance()
                .createCard(accountSid, token, mobile, communityNo,
                        buildNo, floorNo, roomNo, startTime, endTime)
                .flatMap(NetworkResultFlatMapProvider.<String>getDefault())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkApiSubscriber<String>() {
                    @Override
                    public void onNext(String s) {
                        handleCreatedCard(s);
                    }

                    @Override
                    public void onErrorMsg(String msg, int code) {
                        if (getListener() != null) {
                            getListener().onError(msg, code);
                        }
                    }

                    // The created card number string is passed unchanged to onSuccess.
                    public void handleCreatedCard(String cardNo) {
                        if (getListener() != null) {
                            getListener().onSuccess(cardNo);
                        }
                    }
                });
    }

    /**
     * Reuses the currently stored listener.
     */
    public void createCard(String mobile, String communityNo,
                           String buildNo, String floorNo, String roomNo, String startTime, String endTime, int areaCode) {
        createCard(mobile, communityNo, buildNo, floorNo, roomNo, startTime, endTime, areaCode, listener);
    }

    public void createCard(String mobile, String communityNo,
                           String buildNo, String floorNo, String roomNo,
                           String startTime, String endTime, int areaCode, KeyGeneratorListener listener) {
        // Replaces the stored listener, so later calls that pass no listener also report to this
        // one.
        setListener(listener);
        NetworkApi.getInstance()
                .createCard(accountSid, token, mobile, communityNo, buildNo, floorNo,
                        roomNo, startTime, endTime, areaCode)
                .flatMap(NetworkResultFlatMapProvider.<String>getDefault())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkApiSubscriber<String>() {
                    @Override
                    public void onNext(String s) {
                        handleCreatedCard(s);
                    }

                    @Override
                    public void onErrorMsg(String msg, int code) {
                        if (getListener() != null) {
                            getListener().onError(msg, code);
                        }
                    }

                    public void handleCreatedCard(String cardNo) {
                        if (getListener() != null) {
                            getListener().onSuccess(cardNo);
                        }
                    }
                });
    }

    public String getCommunityNo() {
        return communityNo;
    }

    public void setCommunityNo(String communityNo) {
        this.communityNo = communityNo;
    }

    /**
     * The subscribers call this instead of capturing a listener, so they see the value current at
     * response time.
     */
    public KeyGeneratorListener getListener() {
        return listener;
    }

    public void setListener(@NonNull KeyGeneratorListener listener) {
        this.listener = listener;
    }

    public String getBuildNo() {
        return buildNo;
    }

    public void setBuildNo(String buildNo) {
        this.buildNo = buildNo;
    }

    public String getFloorNo() {
        return floorNo;
    }

    public void setFloorNo(String floorNo) {
        this.floorNo = floorNo;
    }

    public String getAccountSid() {
        return accountSid;
    }

    public void setAccountSid(String accountSid) {
        this.accountSid = accountSid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
