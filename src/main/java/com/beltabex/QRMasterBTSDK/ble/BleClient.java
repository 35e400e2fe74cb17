/*
 * Turns Bluetooth on, checks the coarse location permission, scans for a device by MAC and returns
 * a connected BleConnector as an RxJava Observable. connect chains enableBluetooth,
 * checkLocationPermission and connectDevice, then connects the connector if it is not already
 * connected. The context, manager, adapter, scanner and connector map sit in static fields shared
 * by every call and are filled lazily. Below API 18 the chain fails with BleSdkNoSupportException.
 */
package com.beltabex.QRMasterBTSDK.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.beltabex.QRMasterBTSDK.ble.config.BleConnectConfig;
import com.beltabex.QRMasterBTSDK.ble.config.IBleIdentify;
import com.beltabex.QRMasterBTSDK.ble.config.IBleScanHandle;
import com.beltabex.QRMasterBTSDK.ble.connector.BleConnector;
import com.beltabex.QRMasterBTSDK.ble.exception.BleNoInitializeException;
import com.beltabex.QRMasterBTSDK.ble.exception.BleNoOpenException;
import com.beltabex.QRMasterBTSDK.ble.exception.BlePermissionDeniedException;
import com.beltabex.QRMasterBTSDK.ble.exception.BleSdkNoSupportException;
import com.beltabex.QRMasterBTSDK.ble.manage.BleScanner;
import com.beltabex.QRMasterBTSDK.permission.PermissionsChecker;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Entry point for connecting to Bluetooth Low Energy devices.
 * Keeps one connector per device MAC address.
 */
public final class BleClient {
    /**
     * Set once by the first enableBluetooth call but overwritten by every initBluetooth call; only
     * the application context is stored, so no Activity is held.
     */
    private static Context appContext;
    private static BluetoothManager bluetoothManager;
    private static BluetoothAdapter bluetoothAdapter;
    private static BleScanner scanner;
    /**
     * Keyed by scanHandle.provideMac(). Entries are added only in connectDevice and nothing here
     * removes them, so disconnected connectors stay cached for reuse.
     */
    private static Map<String, BleConnector> connectors = new HashMap<String, BleConnector>();

    private BleClient(){}

    protected static void notifyOnBluetoothClose() {
        Log.d("test", "notifyOnBluetoothClose");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        // Each cached connector is disconnected but stays in the map, so a later connect finds it
        // and, if it reports that it is not connected, calls connect(false) on it again.
        for (Map.Entry<String, BleConnector> entry : connectors.entrySet()) {
            entry.getValue().disconnect();
        }
    }

    private static Observable<Boolean> enableBluetooth(final Context context) {
        // keep the application context
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        // Fast path once both are cached: enable() runs at once, when the Observable is built, not
        // when it is subscribed.
        if (bluetoothManager != null && bluetoothAdapter != null) {
            return Observable.just(bluetoothAdapter.enable());
        }
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Missing BLE support or an SDK below API 18 fails the stream before anything is
                // cached.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                        || !appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    subscriber.onError(new BleSdkNoSupportException());
                    return;
                }
                if (bluetoothManager == null) {
                    bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager == null) {
                        subscriber.onError(new BlePermissionDeniedException());
                        return;
                    }
                }

                if (bluetoothAdapter == null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter == null) {
                        subscriber.onError(new BlePermissionDeniedException());
                        return;
                    }
                }

                if (bluetoothAdapter.isEnabled()) {
                    subscriber.onNext(bluetoothAdapter.isEnabled());
                } else {
                    // If enable() throws, for example a SecurityException when the admin
                    // permission is missing, the current state is emitted instead of an error.
                    // connect later turns a false value into BlePermissionDeniedException.
                    try {
                        subscriber.onNext(bluetoothAdapter.enable());
                    } catch (Exception e) {
                        subscriber.onNext(bluetoothAdapter.isEnabled());
                    }
                }
            }
        });
    }

    /**
     * Must run after enableBluetooth has filled the static manager, adapter and context; otherwise
     * subscribers get BleNoInitializeException.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    /* returns the cached connector for the MAC, or scans for the device and caches a new connector */
    private static Observable<BleConnector> connectDevice(final long timeout,
                                                          final IBleScanHandle scanHandle,
                                                          final IBleIdentify identify) {
        // A cached connector is returned as is, whether or not it is still connected, and the last
        // step of connect reconnects it if needed.
        final BleConnector existConnector = connectors.get(scanHandle.provideMac());
        if (existConnector != null) {
            return Observable.just(existConnector);
        }
        return Observable.create(new Observable.OnSubscribe<BluetoothDevice>() {
            @Override
            public void call(Subscriber<? super BluetoothDevice> subscriber) {
                if (bluetoothManager == null
                        || bluetoothAdapter == null
                        || appContext == null) {
                    subscriber.onError(new BleNoInitializeException());
                    return;
                }
                if (null == scanner) {
                    scanner = new BleScanner(appContext, bluetoothAdapter);
                }
                scanner.startScan(timeout, scanHandle, subscriber);
            }
        }).flatMap(new Func1<BluetoothDevice, Observable<BleConnector>>() {
            @Override
            public Observable<BleConnector> call(BluetoothDevice device) {
                final BleConnector connector = new BleConnector(appContext, timeout, device, identify);
                // Cached under the MAC from the scan handle, not under the address the device
                // reports.
                connectors.put(scanHandle.provideMac(), connector);
                return Observable.just(connector);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Passes the given value through unchanged when ACCESS_COARSE_LOCATION is granted and errors
     * with BlePermissionDeniedException when it is refused; T lets connect carry its enable flag
     * across the check.
     */
    private static <T> Observable<T> checkLocationPermission(final T enable, Activity activity) {
        return PermissionsChecker.checkPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                .flatMap(new Func1<Boolean, Observable<T>>() {
                    @Override
                    public Observable<T> call(Boolean granted) {
                        if (!granted) {
                            return Observable.error(new BlePermissionDeniedException());
                        } else {
                            return Observable.just(enable);
                        }
                    }
                });
    }

    /**
     * The enable and permission steps are subscribed on the main thread, then work switches to the
     * io scheduler for the checks. connectDevice delivers on the main thread, so the final connect
     * step runs there.
     */
    public static Observable<BleConnector> connect(final Activity activity, final BleConnectConfig config) {

        return enableBluetooth(activity)
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean enable) {
                        return checkLocationPermission(enable, activity);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap(new Func1<Boolean, Observable<BleConnector>>() {
                    @Override
                    public Observable<BleConnector> call(Boolean enable) {
                        // Checks run in order: SDK level, then the flag, where false means
                        // enable() refused or threw, then the live adapter state. For example,
                        // with Bluetooth off, enable() returns true as it starts, isEnabled() is
                        // still false, and the caller gets BleNoOpenException and can retry.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            return Observable.error(new BleSdkNoSupportException());
                        } else if (!enable) {
                            return Observable.error(new BlePermissionDeniedException());
                        } else if (!bluetoothAdapter.isEnabled()) {
                            // enable() only started turning Bluetooth on
                            return Observable.error(new BleNoOpenException());
                        } else {
                            return connectDevice(config.timeout, config.scanHandle, config.identify);
                        }
                    }
                })
                .flatMap(new Func1<BleConnector, Observable<BleConnector>>() {
                    @Override
                    public Observable<BleConnector> call(BleConnector connector) {
                        // A cached connector that is already connected is returned directly;
                        // otherwise connect(false) supplies the stream.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            return Observable.error(new BleSdkNoSupportException());
                        } else if (connector.isConnected()) {
                            return Observable.just(connector);
                        } else {
                            return connector.connect(false);
                        }
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.BASE)
    public static boolean isBluetoothOpen(Context context) {
        // Also fills the static context, manager and adapter. Below API 18 the adapter stays null
        // unless it was already cached, so the result is false.
        initBluetooth(context);
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @RequiresApi(api = Build.VERSION_CODES.BASE)
    public static void openBluetooth(Activity activity) {
        // With an adapter cached, Bluetooth is turned on directly without asking the user.
        if (bluetoothAdapter != null){
            bluetoothAdapter.enable();
        }
        else if (!isBluetoothOpen(activity)){
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, 2);
        }
    }

    private static void initBluetooth(Context context) {
        appContext = context.getApplicationContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        // Each step stops at the first missing service and leaves the rest null, so callers must
        // null-check bluetoothAdapter.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) return;
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) return;
        }
    }
}
