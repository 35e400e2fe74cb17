/*
 * Fetches door-key card data from the network API, by room or by card number, or decodes it from
 * an encoded string, and hands it to the one BleKeyPresenter this object owns. Each path fills a
 * BleKeyPresenter.KeyData with its own method code, then sets it and the open-door listener on
 * that presenter. For network results, the first BleInfo decides the outcome: displayFlag 0 yields
 * a BleKeyFragment sharing the presenter, and any other value reports onSuccess(null) and starts
 * the presenter at once. onCreate registers a Bluetooth state receiver that onDestroy must
 * unregister with the same context.
 */
package com.beltabex.QRMasterBTSDK.fetcher;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.beltabex.QRMasterBTSDK.domain.NetworkApi;
import com.beltabex.QRMasterBTSDK.domain.NetworkApiSubscriber;
import com.beltabex.QRMasterBTSDK.domain.NetworkResultFlatMapProvider;
import com.beltabex.QRMasterBTSDK.domain.pojo.BleInfo;
import com.beltabex.QRMasterBTSDK.exception.BleStrException;
import com.beltabex.QRMasterBTSDK.fetcher.listener.IOpenDoorListener;
import com.beltabex.QRMasterBTSDK.fetcher.listener.KeyFetcherListener;
import com.beltabex.QRMasterBTSDK.utils.SecurityUtils;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class KeyFetcher {

    /**
     * Created once in the constructor and reused by every fetch, so each fetch overwrites the key
     * data and listener left by an earlier one.
     */
    private BleKeyPresenter presenter;

    private KeyFetcherListener fetcherListener;

    /**
     * id and token are read when getCardByRoom or getCardByCardNo is called, so setId and setToken
     * only affect requests made after them.
     */
    private String id;

    private String token;

    /**
     * May be null; it is passed to the presenter as it is, and only when a fetch result or
     * openDoor call arrives.
     */
    private IOpenDoorListener openDoorListener;

    /**
     * Used only when a network result has a non-zero displayFlag; openDoor uses its own context
     * argument instead.
     */
    private Context context;

    /**
     * Leaves the fetcher listener null, so results and errors are silently dropped until
     * setKeyFetcherListener is called.
     */
    public KeyFetcher(Context context, String id, String token) {
        this(context, id, token, null);
    }

    public KeyFetcher(Context context, String id, String token, KeyFetcherListener listener) {
        this.presenter = new BleKeyPresenter();
        this.context = context;
        this.id = id;
        this.token = token;
        this.fetcherListener = listener;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setKeyFetcherListener(@NonNull KeyFetcherListener listener) {
        this.fetcherListener = listener;
    }

    public void setOpenDoorListener(@NonNull IOpenDoorListener listener) {
        this.openDoorListener = listener;
    }

    public void getCardByRoom(String communityNo, String buildNo, String floorNo, String roomNo,
                              String startTime, String endTime, String areacode, String mobile) {
        fetchCardByRoom(this.id, this.token, communityNo, buildNo, floorNo, roomNo, startTime, endTime, areacode, mobile);
    }

    /**
     * The parameters are final because the anonymous subscriber below captures them into the
     * KeyData when the response arrives.
     */
    private void fetchCardByRoom(final String accountSid,
                                    final String token,
                                    final String communityNo,
                                    final String buildNo,
                                    final String floorNo,
                                    final String roomNo,
                                    String startTime,
                                    String endTime,
                                    String areacode,
                                    String mobile) {
        // The request runs on the io scheduler and results come back on the Android main thread,
        // so listener callbacks and fragment creation happen on the UI thread.
        NetworkApi.getInstance()
                .getCardByRoom(accountSid, token, communityNo, buildNo, floorNo, roomNo, startTime, endTime, areacode, mobile)
                .flatMap(NetworkResultFlatMapProvider.<List<BleInfo>>getDefault())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkApiSubscriber<List<BleInfo>>() {
                    @Override
                    public void onNext(List<BleInfo> bleInfos) {
                        handleBleInfos(bleInfos);
                    }

                    @Override
                    public void onErrorMsg(String msg, int code) {
                        if (fetcherListener != null) {
                            fetcherListener.onError(msg, code);
                        }
                    }

                    // Only the first entry is used; a null or empty list falls back to a fresh
                    // BleInfo, so the outcome then depends on that object's default field values.
                    public void handleBleInfos(List<BleInfo> bleInfos) {
                        BleInfo current;
                        if (bleInfos != null && bleInfos.size() > 0) {
                            current = bleInfos.get(0);
                        } else {
                            current = new BleInfo();
                        }
                        BleKeyPresenter.KeyData keyData = new BleKeyPresenter.KeyData();
                        keyData.accountSid = accountSid;
                        keyData.token = token;
                        keyData.communityNo = communityNo;
                        keyData.buildNo = buildNo;
                        keyData.floorNo = floorNo;
                        keyData.roomNo = roomNo;
                        keyData.mac = current.mac;
                        keyData.cardString = current.cardString;
                        // The room path uses method 2, the card-number path uses 1 and openDoor
                        // uses 3.
                        keyData.method = 2;
                        // True exactly when the branch below takes the fragment path.
                        keyData.isDisplayFlag = current.displayFlag == 0;
                        presenter.setKeyData(keyData);
                        // The listener is read here, at response time, so a setOpenDoorListener
                        // call made before the response arrives still applies.
                        presenter.setOpenDoorListener(openDoorListener);
                        if (current.displayFlag == 0) {
                            BleKeyFragment bleKeyFragment = new BleKeyFragment();
                            bleKeyFragment.setBleInfo(current);
                            bleKeyFragment.setPresenter(presenter);
                            if (fetcherListener != null) {
                                fetcherListener.onSuccess(bleKeyFragment);
                            }
                        } else {
                            // The listener gets onSuccess(null) before resume starts the presenter
                            // with the context given to the constructor.
                            if (fetcherListener != null) {
                                fetcherListener.onSuccess(null);
                            }
                            presenter.resume(context);
                        }
                    }
                });
    }

    public void getCardByCardNo(String communityNo, String cardNo, String areaCode, String mobile) {
        // The public order is areaCode, mobile but the private method takes mobile, areacode; keep
        // the two orders matched when editing either signature.
        fetchCardByCardNo(this.id, this.token, communityNo, cardNo, mobile, areaCode);
    }

    private void fetchCardByCardNo(final String accountSid,
                                      final String token,
                                      final String communityNo,
                                      final String cardNo,
                                      String mobile,
                                      String areacode) {
        NetworkApi.getInstance()
                .getCardByCardNo(accountSid, token, mobile, communityNo, cardNo, areacode)
                .flatMap(NetworkResultFlatMapProvider.<List<BleInfo>>getDefault())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkApiSubscriber<List<BleInfo>>() {
                    @Override
                    public void onNext(List<BleInfo> bleInfos) {
                        handleBleInfos(bleInfos);
                    }

                    @Override
                    public void onErrorMsg(String msg, int code) {
                        if (fetcherListener != null) {
                            fetcherListener.onError(msg, code);
                        }
                    }

                    public void handleBleInfos(List<BleInfo> bleInfos) {
                        BleInfo current;
                        if (bleInfos != null && bleInfos.size() > 0) {
                            current = bleInfos.get(0);
                        } else {
                            current = new BleInfo();
                        }
                        BleKeyPresenter.KeyData keyData = new BleKeyPresenter.KeyData();
                        keyData.accountSid = accountSid;
                        keyData.token = token;
                        keyData.communityNo = communityNo;
                        // Only cardNo is set here; buildNo, floorNo and roomNo keep whatever
                        // values a new KeyData has.
                        keyData.cardNo = cardNo;
                        keyData.mac = current.mac;
                        keyData.cardString = current.cardString;
                        keyData.method = 1;
                        keyData.isDisplayFlag = current.displayFlag == 0;
                        presenter.setKeyData(keyData);
                        presenter.setOpenDoorListener(openDoorListener);
                        if (current.displayFlag == 0) {
                            BleKeyFragment bleKeyFragment = new BleKeyFragment();
                            bleKeyFragment.setBleInfo(current);
                            bleKeyFragment.setPresenter(presenter);
                            if (fetcherListener != null) {
                                fetcherListener.onSuccess(bleKeyFragment);
                            }
                        } else {
                            if (fetcherListener != null) {
                                fetcherListener.onSuccess(null);
                            }
                            presenter.resume(context);
                        }
                    }
                });
    }

    /**
     * Throws BleStrException when bleStr is null or empty, when decoding returns null, or when the
     * decoded text does not split into exactly three ';' parts. For example "A;B;C" gives mac A,
     * cardString B and token C, while "A;B;" splits into only two parts, because split drops
     * trailing empty strings, and so throws.
     */
    public void openDoor(Context context, String bleStr) throws BleStrException {
        if (TextUtils.isEmpty(bleStr)) {
            throw new BleStrException();
        }
        String plain = SecurityUtils.decodePlainText(bleStr);
        String mac = "", cardString = "", token = "";
        if (null != plain) {
            String[] values = plain.split(";");
            if (values.length == 3) {
                mac = values[0];
                cardString = values[1];
                token = values[2];
                openDoorByRecord(context, cardString, mac, token);
                // Returning here is the only way to skip the throw below.
                return;
            }
        }
        throw new BleStrException();
    }

    /**
     * Builds a method 3 KeyData with empty account fields and the decoded token as recordToken,
     * reports onSuccess(null) and starts the presenter with the caller's context.
     */
    private void openDoorByRecord(Context context, String cardString, String mac, String token) {
        BleKeyPresenter.KeyData keyData = new BleKeyPresenter.KeyData();
        keyData.accountSid = "";
        keyData.token = "";
        keyData.communityNo = "";
        keyData.cardNo = "";
        keyData.mac = mac;
        keyData.cardString = cardString;
        keyData.method = 3;
        keyData.isDisplayFlag = false;
        keyData.recordToken = token;
        presenter.setKeyData(keyData);
        presenter.setOpenDoorListener(openDoorListener);
        if (fetcherListener != null) fetcherListener.onSuccess(null);
        presenter.resume(context);
    }

    /**
     * A null context skips registration silently; the matching onDestroy must use the same
     * context, since Android throws IllegalArgumentException when unregistering a receiver that
     * was never registered.
     */
    public void onCreate(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (null != context) context.registerReceiver(receiver, intentFilter);
    }

    public void onDestroy(Context context) {
        if (null != context) context.unregisterReceiver(receiver);
    }

    /**
     * Reacts only to the adapter fully turning off, which aborts the presenter's attempt, or fully
     * on, which retries it; intermediate states and the ERROR default when the extra is missing
     * match no case and are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        presenter.abortOpen(context);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        presenter.tryOpenDoor(context);
                        break;
                }
            }
        }
    };

    /**
     * The scan timeout here is the presenter's connect timeout.
     */
    public long getBleScanTimeout() {
        return presenter.getConnectTimeout();
    }

    public void setBleScanTimeout(long bleConnectTimeout) {
        this.presenter.setConnectTimeout(bleConnectTimeout);
    }

    /**
     * The send-data timeout here is the presenter's data timeout.
     */
    public long getBleSendDataTimeout() {
        return presenter.getDataTimeout();
    }

    public void setBleSendDataTimeout(long bleSendDataTimeout) {
        this.presenter.setDataTimeout(bleSendDataTimeout);
    }
}
