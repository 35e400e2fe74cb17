/*
 * Serves as the single shared gateway to the card and door-record server. A lazily built singleton
 * creates a Retrofit ServerService with Gson and RxJava adapters. Each signed call joins its
 * fields plus the caller's token, hashes them with MD5, and sends the hash as sig together with
 * Config.versionCode. The token itself is never sent, only folded into the hash. Each method fixes
 * its own field order in the hash, which can differ from its parameter order.
 */
package com.beltabex.QRMasterBTSDK.domain;

import com.beltabex.QRMasterBTSDK.BTSDKConfig;
import com.beltabex.QRMasterBTSDK.Config;
import com.beltabex.QRMasterBTSDK.domain.pojo.BleInfo;
import com.beltabex.QRMasterBTSDK.domain.pojo.Result;
import com.beltabex.QRMasterBTSDK.utils.MD5Utils;
import com.beltabex.QRMasterBTSDK.utils.OkHttpClientHelper;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class NetworkApi {

    private final ServerService serverService;
    private static NetworkApi instance;

    public static NetworkApi getInstance() {

        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (NetworkApi.class) {
                if (instance == null) {
                    instance = new NetworkApi();
                }
            }
        }

        return instance;
    }

    /**
     * The server URL is read from BTSDKConfig only here, and the instance is never replaced, so a
     * URL set later does not reach this client.
     */
    private NetworkApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BTSDKConfig.getInstance().getServerUrl())
                .client(OkHttpClientHelper.client())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        serverService = retrofit.create(ServerService.class);
    }


    public Observable<Result<String>> createCard(String accountSid, String token, String mobile,
                                                 String communityNo, String buildNo, String floorNo, String roomNo, String startTime,
                                                 String endTime, int areaCode) {
        // Fields are joined with no separator, so buildNo "1" plus floorNo "23" hashes the same as
        // "12" plus "3", and a null field enters as the text "null". areaCode is sent but not
        // hashed.
        String md5 = MD5Utils.md5(accountSid + mobile + communityNo + buildNo + floorNo + roomNo + startTime + endTime + token);
        return serverService.createCard(accountSid, md5, mobile, communityNo, buildNo, floorNo, roomNo, startTime, endTime, areaCode, Config.versionCode);
    }

    public Observable<Result<String>> createCard(String accountSid, String token, String mobile, String communityNo, String buildNo, String floorNo, String roomNo, String startTime, String endTime) {
        // areaCode defaults to 86.
        return createCard(accountSid, token, mobile, communityNo, buildNo, floorNo, roomNo, startTime, endTime, 86);
    }

    public Observable<Result> cancelCard(String accountSid, String token, String cardNo) {
        String md5 = MD5Utils.md5(accountSid + cardNo + token);
        return serverService.cancelCard(accountSid, md5, cardNo, Config.versionCode);
    }

    public Observable<Result<List<BleInfo>>> getCardByRoom(String accountSid, String token, String communityNo,
                                                           String buildNo, String floorNo, String roomNo, final String startTime, final String endTime,
                                                           String areaCode, String mobile) {
        // The hash puts startTime, endTime and mobile after roomNo; areaCode is sent but not
        // hashed.
        String md5 = MD5Utils.md5(accountSid + communityNo + buildNo + floorNo + roomNo + startTime + endTime + mobile + token);
        // ServerService.getCardByRoom declares sig before accountSid, which is why md5 comes first
        // here.
        return serverService.getCardByRoom(md5, accountSid, communityNo, buildNo, floorNo, roomNo, startTime, endTime, areaCode, mobile, Config.versionCode);
    }

    public Observable<Result<List<BleInfo>>> getCardByCardNo(String accountSid, String token, String mobile, String communityNo, String cardNo, String areaCode) {
        // The hash order is accountSid, communityNo, areaCode, mobile, cardNo, token, which
        // differs from the parameter order.
        String md5 = MD5Utils.md5(accountSid + communityNo + areaCode + mobile + cardNo + token);
        return serverService.getCardByCardNo(accountSid, md5, mobile, communityNo, cardNo, areaCode, Config.versionCode);
    }

    public Observable<Result> doorRecord(String accountSid, String token, String cardNo, String type, String charge) {
        String md5 = MD5Utils.md5(accountSid + cardNo + type + charge + token);
        return serverService.doorRecord(accountSid, md5, cardNo, type, charge, Config.versionCode);
    }

    public Observable<Result> doorRecordByRoom(String accountSid, String token, String communityNo,
                                               String buildNo, String floorNo, String roomNo, String type, String charge) {
        String md5 = MD5Utils.md5(accountSid + communityNo + buildNo + floorNo + roomNo + type + charge + token);
        return serverService.doorRecordByRoom(accountSid, md5, communityNo, buildNo, floorNo, roomNo, type, charge, Config.versionCode);
    }

    /**
     * In this unsigned variant the record token takes the place of accountSid, sig and cardNo.
     * Java overload resolution picks the four-argument ServerService.doorRecord.
     */
    public Observable<Result> doorRecord(String recordToken, String type,String charge) {
        return serverService.doorRecord(recordToken, type, charge, Config.versionCode);
    }
}
