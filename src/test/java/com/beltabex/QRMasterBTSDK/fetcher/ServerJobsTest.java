package com.beltabex.QRMasterBTSDK.fetcher;

import static com.beltabex.QRMasterBTSDK.StubServer.ACCOUNT;
import static com.beltabex.QRMasterBTSDK.StubServer.BUILD;
import static com.beltabex.QRMasterBTSDK.StubServer.COMMUNITY;
import static com.beltabex.QRMasterBTSDK.StubServer.TOKEN;
import static com.beltabex.QRMasterBTSDK.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltabex.QRMasterBTSDK.R;
import com.beltabex.QRMasterBTSDK.StubServer;
import com.beltabex.QRMasterBTSDK.domain.NetworkApiSubscriber;
import com.beltabex.QRMasterBTSDK.fetcher.listener.KeyFetcherListener;
import com.beltabex.QRMasterBTSDK.fetcher.listener.KeyGeneratorListener;
import com.beltabex.QRMasterBTSDK.fetcher.listener.KeyInvalidListener;
import com.beltabex.QRMasterBTSDK.utils.OkHttpClientHelper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    static final String START = "2026-12-13 14:00";
    static final String END = "2026-12-15 12:00";
    /** A self-signed certificate for the name localhost. */
    static final String LOCALHOST_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n" +
            "MIIBlTCCATugAwIBAgIUBX7vhx125CGSY9aBxFMhDi+pDPQwCgYIKoZIzj0EAwIw\n" +
            "FDESMBAGA1UEAwwJbG9jYWxob3N0MCAXDTI2MTIxMzA3MTcxM1oYDzIxMjYxMTE5\n" +
            "MDcxNzEzWjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjO\n" +
            "PQMBBwNCAATQEIwIgRwF1OxbXmlAXjY3m60QXNahMHG+b73R3cRSxOxRUz/w981R\n" +
            "Kc0nXh18rAS0eHLFp6khELiWNEdbjYpFo2kwZzAdBgNVHQ4EFgQU4Su3JEGuCl0R\n" +
            "numU3Fl0y25uedowHwYDVR0jBBgwFoAU4Su3JEGuCl0RnumU3Fl0y25uedowDwYD\n" +
            "VR0TAQH/BAUwAwEB/zAUBgNVHREEDTALgglsb2NhbGhvc3QwCgYIKoZIzj0EAwID\n" +
            "SAAwRQIgGESNK5+806/sRy6L6HgW4SM6EvcxfeXQELHhUyVmIr0CIQCjylFQnVW1\n" +
            "rF7lT14F7Y4RKQJwKzXerlazWc4L9V5aUw==\n" +
            "-----END CERTIFICATE-----\n";

    /** What a listener was told: "ok" with its value, or "error" with the message and code. */
    static class Calls implements KeyGeneratorListener, KeyInvalidListener, KeyFetcherListener {
        final List<Object> calls = new ArrayList<>();

        @Override public void onSuccess(String keyCode) { calls.add(keyCode); }
        @Override public void onSuccess() { calls.add("ok"); }
        @Override public void onSuccess(Fragment fragment) { calls.add(fragment == null ? "null" : fragment); }
        @Override public void onError(String msg, int code) { calls.add(code + " " + msg); }

        Object await(int count) throws InterruptedException {
            StubServer.await(() -> calls.size() >= count);
            return calls.get(count - 1);
        }
    }

    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.get();
        // a hosted key fragment starts an open: it may scan, and never asks for the permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    static String createCard(String floor, String room) throws InterruptedException {
        Calls created = new Calls();
        new KeyGenerator(ACCOUNT, TOKEN).createCard("13800000000", COMMUNITY, BUILD, floor, room, START, END, 86, created);
        return (String) created.await(1);
    }

    @Test
    public void createdCardIsFoundByItsNumber() throws Exception {
        String cardNo = createCard("03", "301");
        Calls fetched = new Calls();
        new KeyFetcher(activity, ACCOUNT, TOKEN, fetched).getCardByCardNo(COMMUNITY, cardNo, "86", "13800000000");
        assertTrue(fetched.await(1) instanceof BleKeyFragment);
    }

    @Test
    public void cardIsCancelledOnceOnly() throws Exception {
        String cardNo = createCard("03", "301");
        Calls cancelled = new Calls();
        KeyInvalid keyInvalid = new KeyInvalid(ACCOUNT, TOKEN, cancelled);
        keyInvalid.cancelCard(cardNo);
        assertEquals("ok", cancelled.await(1));
        keyInvalid.cancelCard(cardNo);
        assertEquals("404 卡不存在", cancelled.await(2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void keyOfRoomShowsItsFragment() throws Exception {
        createCard("03", "301");
        Calls fetched = new Calls();
        new KeyFetcher(activity, ACCOUNT, TOKEN, fetched).getCardByRoom(COMMUNITY, BUILD, "03", "301", START, END, "86", "13800000000");
        Fragment fragment = shown(fetched);

        assertEquals("A栋 3层 301室", text(fragment, R.id.tv_ble_key_room));
        assertEquals("2026-12-13", text(fragment, R.id.tv_ble_key_startDate));
        assertEquals("14:00", text(fragment, R.id.tv_ble_key_startTime));
        assertEquals("2026-12-15", text(fragment, R.id.tv_ble_key_endDate));
        assertEquals("12:00", text(fragment, R.id.tv_ble_key_endTime));
        assertEquals("贝塔公寓", text(fragment, R.id.tv_ble_key_company));

        // the logo (with rounded corners) and the ad image of the room's data, an orange and a green square
        ImageView logo = fragment.getView().findViewById(R.id.iv_logo);
        ImageView ad = fragment.getView().findViewById(R.id.iv_ble_key_commercial);
        await(() -> centreColour(logo) == 0xFFE07020 && centreColour(ad) == 0xFF2E7D32);
        assertEquals("rounded corner", 0, ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(0, 0) >>> 24);
        assertEquals(View.VISIBLE, ad.getVisibility());

        ad.performClick();
        Intent adLink = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, adLink.getAction());
        assertEquals("http://127.0.0.1/ad", adLink.getDataString());
    }

    @Test
    public void keyWithDatesOnlyShowsNoTimes() throws Exception {
        Calls created = new Calls();
        new KeyGenerator(ACCOUNT, TOKEN).createCard("13800000000", COMMUNITY, BUILD, "03", "301", "2026-12-13", "2026-12-15", 86, created);
        Calls fetched = new Calls();
        new KeyFetcher(activity, ACCOUNT, TOKEN, fetched).getCardByCardNo(COMMUNITY, (String) created.await(1), "86", "13800000000");
        Fragment fragment = shown(fetched);

        assertEquals(List.of("2026-12-13", "", "2026-12-15", ""), List.of(text(fragment, R.id.tv_ble_key_startDate),
                text(fragment, R.id.tv_ble_key_startTime), text(fragment, R.id.tv_ble_key_endDate), text(fragment, R.id.tv_ble_key_endTime)));
    }

    /** Adds the fragment that the fetch gave to the activity. */
    private Fragment shown(Calls fetched) throws InterruptedException {
        Fragment fragment = (Fragment) fetched.await(1);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static int centreColour(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void keyOfRoomWithoutDisplayGivesNoFragment() throws Exception {
        String cardNo = createCard("05", "502");
        Calls fetched = new Calls();
        new KeyFetcher(activity, ACCOUNT, TOKEN, fetched).getCardByCardNo(COMMUNITY, cardNo, "86", "13800000000");
        assertEquals("null", fetched.await(1));
    }

    @Test
    public void wrongTokenIsRefused() throws Exception {
        Calls created = new Calls();
        new KeyGenerator(ACCOUNT, "wrong").createCard("13800000000", COMMUNITY, BUILD, "03", "301", START, END, 86, created);
        assertEquals("401 请求验证出错", created.await(1));
    }

    @Test
    public void httpsClientChecksTheServerName() throws Exception {
        Certificate localhost = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(LOCALHOST_CERTIFICATE.getBytes(StandardCharsets.US_ASCII)));
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SSLSession.class}, (proxy, method, args) -> new Certificate[]{localhost});
        HostnameVerifier verifier = OkHttpClientHelper.client().hostnameVerifier();
        assertTrue(verifier.verify("localhost", session));
        assertFalse(verifier.verify("other.example", session));
    }

    @Test
    public void httpErrorsReachOnErrorMsg() {
        List<String> messages = new ArrayList<>();
        NetworkApiSubscriber<Object> subscriber = new NetworkApiSubscriber<Object>() {
            @Override public void onNext(Object o) { }
            @Override public void onErrorMsg(String message, int status) { messages.add(status + " " + message); }
        };
        subscriber.onError(httpError("{\"status\":403,\"info\":\"房间已禁用\"}"));
        subscriber.onError(httpError(""));
        subscriber.onError(httpError("<html>"));
        assertEquals(List.of("403 房间已禁用", "500 服务器内部错误", "500 服务器内部错误"), messages);
    }

    private static HttpException httpError(String body) {
        return new HttpException(Response.error(400, ResponseBody.create(MediaType.get("application/json"), body)));
    }
}
