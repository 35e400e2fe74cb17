/*
 * Retrofit declaration of the server's form-encoded POST endpoints, each answering with a Result
 * wrapper as an RxJava Observable. Each @Field name is the form key sent. The request does not
 * depend on the order of the Java parameters, but the arguments NetworkApi passes must follow the
 * declared order. Every path starts with a slash, which Retrofit resolves from the host root, so
 * any path part of the configured base URL is dropped.
 */
package com.beltabex.QRMasterBTSDK.domain;

import com.beltabex.QRMasterBTSDK.domain.pojo.BleInfo;
import com.beltabex.QRMasterBTSDK.domain.pojo.Result;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface ServerService {

    // --------创建卡--------
    @FormUrlEncoded
    @POST("/Home/Qrb/createCard")
    Observable<Result<String>> createCard(
            @Field("accountSid") String accountSid,
            @Field("sig") String sig,
            @Field("mobile") String mobile,
            @Field("communityNo") String communityNo,
            @Field("buildNo") String buildNo,
            @Field("floorNo") String floorNo,
            @Field("roomNo") String roomNo,
            @Field("startTime") String startTime,
            @Field("endTime") String endTime,
            @Field("areaCode") int areaCode,
            @Field("version") String version
    );

    // --------取消卡--------
    @FormUrlEncoded
    @POST("/Home/Qrb/cancelCard")
    Observable<Result> cancelCard(
            @Field("accountSid") String accountSid,
            @Field("sig") String sig,
            @Field("cardNo") String cardNo,
            @Field("version") String version
    );

    /**
     * Here sig is declared before accountSid, and areaCode is a String where createCard uses an
     * int; both are sent as plain form text.
     */
    @FormUrlEncoded
    @POST("/Home/Qrb/getCardByRoom")
    Observable<Result<List<BleInfo>>> getCardByRoom(
            @Field("sig") String sig,
            @Field("accountSid") String accountSid,
            @Field("communityNo") String communityNo,
            @Field("buildNo") String buildNo,
            @Field("floorNo") String floorNo,
            @Field("roomNo") String roomNo,
            @Field("startTime") String startTime,
            @Field("endTime") String endTime,
            @Field("areaCode") String areaCode,
            @Field("mobile") String mobile,
            @Field("version") String version
    );

    /**
     * The Java name getCardByCardNo maps to the path getCard.
     */
    @FormUrlEncoded
    @POST("/Home/Qrb/getCard")
    Observable<Result<List<BleInfo>>> getCardByCardNo(
            @Field("accountSid") String accountSid,
            @Field("sig") String sig,
            @Field("mobile") String mobile,
            @Field("communityNo") String communityNo,
            @Field("cardNo") String cardNo,
            @Field("areaCode") String areaCode,
            @Field("version") String version
    );

    /**
     * Both doorRecord overloads post to the same path. This one sends accountSid, sig and cardNo,
     * while the other sends recordToken instead.
     */
    @FormUrlEncoded
    @POST("/Home/Qrb/doorRecord")
    Observable<Result> doorRecord(
            @Field("accountSid") String accountSid,
            @Field("sig") String sig,
            @Field("cardNo") String cardNo,
            @Field("type") String type,
            @Field("charge") String charge,
            @Field("version") String version
    );

    @FormUrlEncoded
    @POST("/Home/Qrb/doorRecordByRoom")
    Observable<Result> doorRecordByRoom(
            @Field("accountSid") String accountSid,
            @Field("sig") String sig,
            @Field("communityNo") String communityNo,
            @Field("buildNo") String buildNo,
            @Field("floorNo") String floorNo,
            @Field("roomNo") String roomNo,
            @Field("type") String type,
            @Field("charge") String charge,
            @Field("version") String version
    );

    /**
     * Java picks this overload by its four String arguments.
     */
    @FormUrlEncoded
    @POST("/Home/Qrb/doorRecord")
    Observable<Result> doorRecord(
            @Field("recordToken") String recordToken,
            @Field("type") String type,
            @Field("charge") String charge,
            @Field("version") String version
    );

}
