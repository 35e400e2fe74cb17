/*
 * Runs one shared BLE LE scan for any number of concurrent scan requests. startScan records a
 * ScanTask and asks ScanHandler, on this scanner's own looper thread, to start scanning; every
 * scan callback is offered to each task's IBleScanHandle, and a task that accepts the device gets
 * it through onNext and onCompleted and is removed. A delayed runnable fails tasks whose own
 * timeout has passed with BleNoFindException. Message 0 starts the adapter scan, 1 stops it and 2
 * restarts it, and the scanning flag keeps start and stop from running twice.
 */
package com.beltabex.QRMasterBTSDK.ble.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.beltabex.QRMasterBTSDK.ble.config.IBleScanHandle;
import com.beltabex.QRMasterBTSDK.ble.exception.BleNoFindException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscriber;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleScanner{
    private Context context;
    private BluetoothAdapter adapter;
    private List<ScanTask> scanTasks = new ArrayList<>();
    private Handler handler;
    private boolean scanning;
    private long scanTimeout;
    private Runnable timeoutRunnable;
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d("scan","address:" + device.getAddress());
            onScanResult(device, rssi, scanRecord);

            // When the result above satisfied the last task, the scan is stopped.
            if (scanTasks.size() <= 0) {
                handler.sendEmptyMessage(1);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                // 旧系统上重启扫描以继续接收结果
                handler.sendEmptyMessage(2);
            }
        }
    };

    /**
     * One pending request: its match rule, its subscriber, and the start time and timeout used to
     * decide when it fails.
     */
    private static class ScanTask {
        private final long timeout;
        private final IBleScanHandle handle;
        private final Subscriber<? super BluetoothDevice> subscriber;
        private final long startTime;

        private ScanTask(long timeout, IBleScanHandle handle, Subscriber<? super BluetoothDevice> subscriber, long startTime) {
            this.timeout = timeout;
            this.handle = handle;
            this.subscriber = subscriber;
            this.startTime = startTime;
        }
    }

    private class ScanHandler extends Handler {
        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                synchronized (getClass().getSimpleName()) {
                    if (!scanning) {
                        scanning = true;
                        adapter.startLeScan(leScanCallback);
                    }
                }
            } else if (msg.what == 1) {
                synchronized (getClass().getSimpleName()) {
                    if (scanning) {
                        scanning = false;
                        adapter.stopLeScan(leScanCallback);
                        // A stopped scan has no task left to time out, so the pending timer is
                        // dropped.
                        cancelTimeout();
                    }
                }
            } else if (msg.what == 2) {
                synchronized (getClass().getSimpleName()) {
                    // Restarting only while scanning keeps a stop that already ran from being
                    // undone.
                    if (scanning) {
                        adapter.stopLeScan(leScanCallback);
                        adapter.startLeScan(leScanCallback);
                    }
                }
            }
        }
    }

    public BleScanner(Context context, BluetoothAdapter adapter) {
        // The application context is kept so this long-lived scanner holds no Activity.
        this.context = context.getApplicationContext();
        this.adapter = adapter;
        HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName());
        handlerThread.start();
        handler = new ScanHandler(handlerThread.getLooper());
    }

    public synchronized void startScan(long timeout, IBleScanHandle handle, Subscriber<? super BluetoothDevice> emitter) {
        // startTime comes from uptimeMillis, the same clock the timeout runnable reads, so elapsed
        // time per task is measured consistently.
        scanTasks.add(new ScanTask(timeout, handle, emitter, SystemClock.uptimeMillis()));
        // If a scan is already running, message 0 does nothing and the new task joins it.
        handler.sendEmptyMessage(0);
        // One timeout field holds the newest runnable; an older timer still runs, and each timer
        // fails only the tasks whose own timeout has passed.
        this.scanTimeout = timeout;
        scheduleTimeout();
    }

    private synchronized void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        for (Iterator<ScanTask> iterator = scanTasks.iterator(); iterator.hasNext(); ) {
            ScanTask scanTask = iterator.next();
            // The task's handle alone decides whether this device is the one it waits for.
            if (scanTask.handle.handleBleScanResult(device, rssi, scanRecord)) {
                if (!scanTask.subscriber.isUnsubscribed()) {
                    // The timeout is cancelled only with the last waiting task, so the others
                    // still time out.
                    if (scanTasks.size() <= 1) cancelTimeout();
                    scanTask.subscriber.onNext(device);
                    scanTask.subscriber.onCompleted();
                }
                // A matched task is removed even if its subscriber already unsubscribed, so it is
                // never offered another device.
                iterator.remove();
            }
        }
    }

    private void scheduleTimeout() {
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // On timeout every task whose own timeout has passed fails with
                // BleNoFindException; the scan stops once no task is left.
                synchronized (BleScanner.this) {
                    for (Iterator<ScanTask> iterator = scanTasks.iterator(); iterator.hasNext(); ) {
                        ScanTask scanTask = iterator.next();
                        // Example: a task started at 1000 with timeout 5000 is kept when the timer
                        // fires at 5500, since 4500 < 5000, while one with timeout 4000 fails.
                        if (SystemClock.uptimeMillis() - scanTask.startTime < scanTask.timeout) continue;
                        if (!scanTask.subscriber.isUnsubscribed()) {
                            scanTask.subscriber.onError(new BleNoFindException());
                        }
                        iterator.remove();
                    }
                    if (scanTasks.isEmpty()) handler.sendEmptyMessage(1);
                }
            }
        };
        // scanTimeout holds the value passed to the most recent startScan.
        handler.postDelayed(timeoutRunnable, scanTimeout);
    }

    private void cancelTimeout() {
        // Clearing the field makes a second cancel a no-op.
        if (timeoutRunnable == null) return;
        handler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
    }
}
