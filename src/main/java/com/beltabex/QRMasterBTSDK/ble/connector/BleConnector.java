/*
 * Manages one GATT link to a single device and reports its progress through an RxJava observable.
 * Subscribing to the observable from connect opens the link on the io scheduler, and the GATT
 * callback then discovers services, picks the working characteristic through the identify
 * strategy, enables notifications and emits this connector. A private handler thread runs three
 * message kinds: 0 for the discovery deadline, 1 to re-emit, and 2 to disconnect. The fields gatt,
 * subscriber, connected and servicesDiscovered are written from the io thread, the handler thread
 * and the GATT callbacks with no locking. Notifications from the matching characteristic go to the
 * registered result listener.
 */
package com.beltabex.QRMasterBTSDK.ble.connector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.beltabex.QRMasterBTSDK.ble.config.IBleIdentify;
import com.beltabex.QRMasterBTSDK.ble.exception.BleIdentifyFailException;
import com.beltabex.QRMasterBTSDK.ble.utils.BleUtils;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * This class is a connector and BLE connection
 */

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleConnector {

    private Context context;
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    /**
     * True only after services are found, a characteristic is identified and notifications are
     * enabled; cleared on any disconnect or identify failure.
     */
    private boolean connected;
    private boolean servicesDiscovered = false;
    private IBleIdentify identify;
    private Observable<BleConnector> connectObservable;
    /**
     * Subscriber of the current connect attempt; it becomes null once the link drops or
     * identification fails, which makes the next connect build a fresh observable.
     */
    private Subscriber<? super BleConnector> subscriber;
    private BluetoothGattCharacteristic characteristic;
    private OnBleCharacteristicResultListener resultListener;
    private Handler handler;
    /**
     * Milliseconds allowed for service discovery after the link comes up, used as the delay of
     * message 0.
     */
    private long timeout;


    public BleConnector(Context context, long timeout, BluetoothDevice device, IBleIdentify identify) {
        this.context = context.getApplicationContext();
        this.device = device;
        this.identify = identify;
        this.timeout = timeout;
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        this.handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0 && !servicesDiscovered) {
                    // Discovery missed its deadline: the link is dropped, and the state callback
                    // ends the attempt as not connected.
                    if (gatt != null) gatt.disconnect();
                } else if (msg.what == 1) {
                    // Message 1 re-emits this connector to a still-live subscriber when connect is
                    // called on a link that is kept.
                    if (subscriber != null && !subscriber.isUnsubscribed())
                        subscriber.onNext(BleConnector.this);
                } else if (msg.what == 2) {
                    // Message 2 drops the link and then refreshes the device's cached services; an
                    // exception from either step is swallowed, so the handler thread keeps
                    // running.
                    if (gatt != null) {
                        try {
                            gatt.disconnect();
                            BleUtils.refreshDeviceCache(gatt);
                        } catch (Exception e) {
                        }
                    }
                }

            }
        };
    }


    /**
     * Whether the device when connecting device matching
     */
    public boolean isMatch(String mac) {
        return device != null && TextUtils.equals(device.getAddress(), mac);
    }

    /**
     * Connecting device
     */
    public Observable<BleConnector> connect(boolean isForceReconnect) {
        // A new observable is built when there is no gatt, when a reconnect is forced, or when the
        // last link dropped and cleared the subscriber. Otherwise the link is kept and the current
        // subscriber gets this connector again after 100 ms.
        if (gatt == null || isForceReconnect) {
            createConnectObservable();
        } else {
            if (subscriber == null) { // subscribe has disconnect
                createConnectObservable();     //gatt this time is not available.
            } else {
                handler.sendEmptyMessageDelayed(1, 100);
            }
        }
        return connectObservable;
    }

    private void createConnectObservable() {
        connectObservable = Observable.create(new Observable.OnSubscribe<BleConnector>() {
            @Override
            public void call(Subscriber<? super BleConnector> subscriber) {
                // The subscriber is stored first, so the GATT callbacks of the new link can reach
                // it.
                BleConnector.this.subscriber = subscriber;
                if (gatt == null) {
                    gatt = device.connectGatt(context, false, new GattCallback());
                } else {
                    // The old gatt object is closed and the io thread pauses 100 ms before a new
                    // connection to the same device is opened.
                    gatt.close();
                    SystemClock.sleep(100);
                    gatt = device.connectGatt(context, false, new GattCallback());
                }
                // Removes a discovery deadline left by an earlier link so that it cannot
                // disconnect the new one.
                handler.removeMessages(0);  //when connect, clear all delayed 0 message.
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Disconnect
     */
    public void disconnect() {
        // Only disconnects; the state callback then clears connected and subscriber, and the kept
        // gatt object is closed by the next connect.
        handler.sendEmptyMessage(2);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Send data
     */
    public boolean writeData(byte[] data) {
        // Returns false before any link was opened or before discovery has picked a
        // characteristic.
        if (characteristic == null || gatt == null) {
            return false;
        }
        if (characteristic.setValue(data)) {
            // True means the stack accepted the write request, not that the device received the
            // data.
            return gatt.writeCharacteristic(characteristic);
        } else return false;
    }

    public void setOnBleCharacteristicResultListener(OnBleCharacteristicResultListener listener) {
        resultListener = listener;
    }

    public void removeOnBleCharacteristicResultListener() {
        resultListener = null;
    }


    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // already connected with services discovered: nothing more to do
                if (connected && servicesDiscovered) return;
                // Starts discovery and arms message 0 with the timeout; if onServicesDiscovered
                // does not run first, the handler drops the link.
                gatt.discoverServices();
                servicesDiscovered = false;
                handler.sendEmptyMessageDelayed(0, timeout);
            } else {
                servicesDiscovered = false;
                // A drop before a completed connection emits this connector with connected still
                // false and then completes, so the subscriber can read isConnected to see the
                // failure; a drop after success emits nothing.
                if (subscriber != null && !subscriber.isUnsubscribed() && !connected) {
                    subscriber.onNext(BleConnector.this);
                    subscriber.onCompleted();    //when connect is not successful, it is called once more onCompleted() method
                }
                connected = false;
                subscriber = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            servicesDiscovered = true;
            // Cancels the discovery deadline before the characteristic lookup.
            handler.removeMessages(0);
            characteristic = identify.identifyBleDevice(gatt);
            // Success needs both a matching characteristic and notifications enabled on it; if
            // either fails, the subscriber gets BleIdentifyFailException and the link is dropped.
            if (characteristic != null && BleUtils.setCharacteristicNotification(gatt, characteristic, true)) {
                connected = true;
                if (subscriber != null && !subscriber.isUnsubscribed())
                    subscriber.onNext(BleConnector.this);
            } else {
                if (subscriber != null && !subscriber.isUnsubscribed())
                    subscriber.onError(new BleIdentifyFailException());
                subscriber = null;
                connected = false;
                servicesDiscovered = false;
                // The resulting disconnect callback finds subscriber null, so it emits nothing
                // further.
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Only notifications whose UUID passes the identify test reach the listener, together
            // with the characteristic's current value.
            if (identify.isCharacteristicMatch(characteristic)) {
                if (resultListener != null) {
                    resultListener.onResult(gatt, characteristic, characteristic.getValue());
                }
            }
        }

    }

    /**
     * Received from the characteristic notifications
     */
    public interface OnBleCharacteristicResultListener {

        public void onResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] bs);

    }

}
