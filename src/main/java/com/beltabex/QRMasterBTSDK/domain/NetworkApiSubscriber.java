/*
 * Base RxJava Subscriber for server calls that sorts every failure into one category and ends in
 * onErrorMsg(message, status), the only method a subclass must supply. onError first picks an
 * exception from the cause chain. It then tests that exception against the connection, HTTP, parse
 * and SDK exception types in a fixed order, and wraps anything unmatched as unknown. Each category
 * hook can be overridden. By default the hooks report fixed messages and codes, while server
 * Result errors report the server's own info and status.
 */
package com.beltabex.QRMasterBTSDK.domain;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.beltabex.QRMasterBTSDK.domain.exception.NetworkNoConnectionException;
import com.beltabex.QRMasterBTSDK.domain.exception.NetworkParseException;
import com.beltabex.QRMasterBTSDK.domain.exception.NetworkResultException;
import com.beltabex.QRMasterBTSDK.domain.exception.NetworkServerException;
import com.beltabex.QRMasterBTSDK.domain.exception.NetworkUnknownException;
import com.beltabex.QRMasterBTSDK.domain.pojo.Result;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.HttpException;

import rx.Subscriber;

/**
 * 【描述】： 服务器请求订阅,处理异常的统一转化
 */
public abstract class NetworkApiSubscriber<T> extends Subscriber<T> {

    private static Gson gson = new Gson();

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable throwable) {
        // With no cause, the throwable itself is handled.
        Throwable e = throwable;

        // 取异常链中最后一个仍带有cause的异常
        for (Throwable current = throwable; current.getCause() != null; current = current.getCause()) {
            // For a chain A → B → C where C has no cause, the loop stops at C and handles B, the
            // last link that still has a cause.
            e = current;
        }

        if (e instanceof NetworkNoConnectionException) {//没有网络情况
            onNetworkNoConnection((NetworkNoConnectionException) e);
            return;
        }

        if (e instanceof HttpException) {
            //获取服务器返回的结果，并转化为result
            HttpException httpException = (HttpException) e;

            String errorString = null;
            try {
                // A failure to read the HTTP error body is reported as a parse error.
                errorString = httpException.response().errorBody().string();
            } catch (IOException ioException) {
                ioException.printStackTrace();
                onParseError(new NetworkParseException(e));
                return;
            }

            // An empty body gives nothing to parse, so it is reported as a server error.
            if (TextUtils.isEmpty(errorString)) {
                onServerError(new NetworkServerException(e));
                return;
            }

            Result result = null;
            try {
                // Gson yields null for a body such as the JSON literal null, which is handled as a
                // parse error just like malformed JSON.
                result = gson.fromJson(errorString, Result.class);
                if (result == null) {
                    onParseError(new NetworkParseException(e));
                    return;
                }
            } catch (JsonSyntaxException syntaxException) {
                onParseError(new NetworkParseException(e));
                return;
            }

            //按结果错误处理
            handleResultError(new NetworkResultException(e, result));
            return;
        }

        // Text, Gson and org.json parse failures all fall into the parse category.
        if (e instanceof ParseException ||
                e instanceof JsonSyntaxException ||
                e instanceof JSONException) {
            onParseError(new NetworkParseException(e));
            return;
        }

        // NetworkResultFlatMapProvider and ResultBooleanFlatMap emit this type for non-success
        // statuses.
        if (e instanceof NetworkResultException) {
            handleResultError((NetworkResultException) e);
            return;
        }

        if (e instanceof NetworkParseException) {
            onParseError((NetworkParseException) e);
            return;
        }

        if (e instanceof NetworkServerException) {
            onServerError((NetworkServerException) e);
            return;
        }

        if (e instanceof NetworkUnknownException) {
            onUnknownError((NetworkUnknownException) e);
            return;
        }

        onUnknownError(new NetworkUnknownException(e));
    }

    /**
     * 处理result错误信息包,401表示用户验证出现问题
     */
    private void handleResultError(NetworkResultException e) {
        Result result = e.getResult();
        // An unauthenticated status gets a fixed message in place of the server's info but keeps
        // the server's status.
        if (result.status == Result.STATUS_UNAUTHENTICATED) {
            onErrorMsg("请求验证出错", result.status);
        } else {
            onResultError(e);
        }
    }

    protected void onUnknownError(NetworkUnknownException e) {
        // The fixed codes are 400 for unknown errors, 403 for no connection, and 500 for server
        // and parse errors.
        onErrorMsg("未知错误", 400);
    }

    protected void onNetworkNoConnection(NetworkNoConnectionException e) {
        onErrorMsg("网络连接不可用", 403);
    }

    protected void onServerError(NetworkServerException e) {
        onErrorMsg("服务器内部错误", 500);
    }

    protected void onParseError(NetworkParseException e) {
        // Parse errors share the message and status 500 with server errors, so onErrorMsg alone
        // cannot tell them apart.
        onErrorMsg("服务器内部错误", 500);
    }

    protected void onResultError(NetworkResultException e) {
        // The server's info and status are passed through unchanged.
        onErrorMsg(e.getResult().info, e.getResult().status);
    }

    public abstract void onErrorMsg(String message, int status);

}
