/*
 * Sends a queue of byte frames to a BLE device and turns the replies into one result emitted
 * through an RxJava Observable. prepareWrite builds the Observable; subscribing registers
 * resultListener on the connector and, 100 ms later, wakes DataHandler on this instance's own
 * looper thread, which writes queued frames one at a time and starts the request timeout. Each
 * reply is judged by IBleResultDataHandle: a no-card reply, repeated mismatches, three failed
 * writes or the timer end with onError, and a finished reply emits onNext and onCompleted. Once
 * finish runs, released stays true and the looper is quit, so the instance handles no further
 * replies or sends.
 */
package com.beltabex.QRMasterBTSDK.ble.manage;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IntRange;
import android.support.annotation.RequiresApi;

import com.beltabex.QRMasterBTSDK.ble.connector.BleConnector;
import com.beltabex.QRMasterBTSDK.ble.exception.BleNoCardException;
import com.beltabex.QRMasterBTSDK.ble.exception.data.BleResultDataNoMatchException;
import com.beltabex.QRMasterBTSDK.ble.exception.data.BleSendDataErrorException;
import com.beltabex.QRMasterBTSDK.ble.exception.data.BleTimeoutException;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * desc: 蓝牙数据发送<br>
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleDataTransformer<T> {
    /* 发送给蓝牙的数据队列 */
    private Deque<byte[]> dataQueue = new ConcurrentLinkedDeque<>();
    /* The last frame written; a resend puts it back at the head of the queue. */
    private byte[] lastSentData;
    private boolean resultReceived = false;// 是否完成蓝牙返回的数据
    private BleConnector connector;
    private boolean timedOut = false;// 蓝牙数据传输是否已经超时
    private boolean active = false;// 是否已经调用过 prepareWrite
    private Observable<T> observable;
    /**
     * Set when the Observable is subscribed and cleared by finish; the null checks before each
     * emission cover replies that arrive before subscription or after finish.
     */
    private Subscriber<? super T> subscriber;
    private Handler handler;
    private IBleResultDataHandle<T> resultDataHandle;
    private boolean released = false;// 是否已经被回收
    // 是否能发送下一帧数据给蓝牙
    private boolean autoSendNextData = true;
    private long timeout;//单次请求超时时长(毫秒)
    private Subscription timeoutSubscription;

    /**
     * Counts resends caused by mismatched replies; prepareWrite resets it to 0.
     */
    private int retryCount = 0;

    /* 初级 {@link BleConnector.OnBleCharacteristicResultListener} 响应监听器 */
    private BleConnector.OnBleCharacteristicResultListener resultListener = new BleConnector.OnBleCharacteristicResultListener() {
        @Override
        public void onResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] result) {
            // 已经被回收
            if (released) return;
            // Replies are dropped after a timeout, before prepareWrite, once a full result was
            // emitted, or when no result handle is set.
            if (timedOut) return;
            if (!active) return;
            if (resultReceived) return;
            if (resultDataHandle == null) return;
            // No-card is checked before isDataMatch, so such a reply ends the request with
            // BleNoCardException even if it would also match.
            if (resultDataHandle.isNoCard(result)) {
                if (subscriber != null && !subscriber.isUnsubscribed()) {
                    subscriber.onError(new BleNoCardException());
                    finish();
                }
                return;
            }
            if (!resultDataHandle.isDataMatch(result)) {
                // Trace: the first two mismatches reach retrySend, which raises retryCount to 1
                // and 2 and resends the last frame; the third raises it to 3 there and retrySend
                // itself reports BleSendDataErrorException.
                if (retryCount >= 3) {
                    if (subscriber != null && !subscriber.isUnsubscribed()) {
                        subscriber.onError(new BleResultDataNoMatchException());
                        finish();
                    }
                } else {
                    retrySend();
                }
            } else {
                // wrapResult collects every matching reply; the collected value is emitted only
                // when isFinished says the last part has arrived.
                resultDataHandle.wrapResult(result);
                if (resultDataHandle.isFinished(result)) {
                    // Set before emitting so later replies, queued frames and the timer are all
                    // ignored from here on, even if the subscriber is already gone.
                    resultReceived = true;
                    if (subscriber != null && !subscriber.isUnsubscribed()) {
                        subscriber.onNext(resultDataHandle.resultWrapResult());
                        subscriber.onCompleted();
                        finish();
                    }
                }
            }
        }
    };

    /**
     * @param connector 蓝牙连接
     * @param timeout   单次请求超时时长(毫秒)，小于0时按0处理(不超时)
     */
    public BleDataTransformer(BleConnector connector, @IntRange(from = -1) long timeout,
                              IBleResultDataHandle<T> resultDataHandle) {
        this.connector = connector;
        // A negative timeout such as -1 becomes 0, which startTimeout treats as no timer at all.
        this.timeout = timeout < 0 ? 0 : timeout;
        this.resultDataHandle = resultDataHandle;
        // Each instance starts its own looper thread for sending; finish() quits it.
        HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName());
        handlerThread.start();
        handler = new DataHandler(handlerThread.getLooper());
    }

    public void setResultDataHandle(IBleResultDataHandle<T> handle) {
        this.resultDataHandle = handle;
    }

    /**
     * 返回一个{@link Observable}，若已存在未结束的则直接返回它，
     * 封装了蓝牙指令传输的所有逻辑：<br/>
     * 1、启动蓝牙数据接收<br/>
     * 2、发送指令<br/>
     * 3、超时处理<br>
     *
     * @return
     */
    public Observable<T> prepareWrite() {
        // The existing Observable is reused only once a subscriber has attached; before that a
        // second call builds a new one and resets the flags again.
        if (observable != null && subscriber != null) return observable;
        active = true;
        resultReceived = false;
        retryCount = 0;
        observable = Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                attachSubscriber(subscriber);
            }

            public void attachSubscriber(Subscriber<? super T> subscriber) {
                BleDataTransformer.this.subscriber = subscriber;
                // The listener is registered at subscription, so replies arriving before anyone
                // subscribes are never seen.
                connector.setOnBleCharacteristicResultListener(resultListener);
            }
        }).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                // Message 1 starts DataHandler's send loop; the 100 ms delay leaves time for the
                // OnSubscribe step to register the listener before the first frame is written.
                handler.sendEmptyMessageDelayed(1, 100);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        return observable;
    }

    /**
     * Resends the last written frame after a mismatched reply, up to a limit.
     */
    private void retrySend() {
        ++retryCount;
        if (retryCount >= 3) {
            if (subscriber != null && !subscriber.isUnsubscribed()) {
                subscriber.onError(new BleSendDataErrorException());
                finish();
            }
        } else {
            // Restarts the timer so each resend gets a full timeout window of its own.
            resetTimeout();
            // Pending sends are dropped so the resent frame, pushed back to the head of the queue,
            // is the next one written.
            handler.removeMessages(1);
            handler.removeMessages(-1);
            if (lastSentData != null) dataQueue.addFirst(lastSentData);
            handler.sendEmptyMessageDelayed(1, 50);
        }
    }

    /**
     * 1、发送数据函数
     * 2、在初第次调用该函数时，会启动{@link DataHandler}
     *
     * @param data
     */
    public void sendData(byte[] data) {
        // Frames offered after the full result arrived are discarded.
        if (resultReceived) return;
        dataQueue.add(data);
        // At most one send message 1 is queued; before prepareWrite the frame just waits in the
        // queue for the kick given at subscription.
        if (!handler.hasMessages(1) && active) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Drops queued frames and pending send messages but leaves the timer and lastSentData as they
     * are.
     */
    public void clearData() {
        dataQueue.clear();
        handler.removeMessages(1);
        handler.removeMessages(-1);
    }

    private void sendFailed() {
        if (subscriber != null && !subscriber.isUnsubscribed()) {
            subscriber.onError(new BleSendDataErrorException());
            finish();
        }
    }

    /**
     * 多字节发包(发送多次数据才算一次完整的发包)，请手动关闭自动发送
     *
     * @param autoSendNextData false则不允许自动发送下一次包数据
     */
    public void setAutoSendNextData(boolean autoSendNextData) {
        // With false, DataHandler writes one frame and stops; the next frame goes out only when
        // sendData queues it and posts message 1.
        this.autoSendNextData = autoSendNextData;
    }

    /**
     * 如果超时，发射错误{@link BleTimeoutException}
     */
    private void startTimeout() {
        // startTimeout runs before every write, but this guard keeps the first timer, so the
        // timeout spans the whole request; only resetTimeout restarts it.
        if (timeoutSubscription != null) return;
        if (timeout <= 0) return;
        timeoutSubscription = Observable.timer(timeout, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        // The timer fires on an io thread; this check keeps a result that arrived
                        // just before from also being reported as a timeout.
                        if (!resultReceived && !timedOut) {
                            timedOut = true;
                            if (subscriber != null && !subscriber.isUnsubscribed()) {
                                subscriber.onError(new BleTimeoutException());
                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * Cancels any running timer and starts a fresh one with the full timeout.
     */
    private void resetTimeout() {
        if (timeoutSubscription != null && !timeoutSubscription.isUnsubscribed()) {
            timeoutSubscription.unsubscribe();
        }
        timeoutSubscription = null;
        startTimeout();
    }

    /**
     * 回收
     */
    private void finish() {
        // Detaching first stops further replies from reaching resultListener while the rest is
        // torn down.
        connector.removeOnBleCharacteristicResultListener();
        observable = null;
        subscriber = null;
        released = true;
        // quitSafely drops delayed messages; any message that still runs returns at the released
        // check.
        handler.getLooper().quitSafely();
    }

    /**
     * Writes the head of dataQueue on its looper thread; message 1 is a normal send and -1 a
     * repeat after a failed write, both handled the same way.
     */
    private class DataHandler extends Handler {
        private int failCount = 0;
        private boolean sending = false;

        public DataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if(released) return;
            if (resultReceived) return;
            if (!active) return;
            if (timedOut) return;
            if (retryCount > 3) return;
            if (resultDataHandle == null) return;
            if (msg.what == 1 || msg.what == -1) {
                if (sending)
                    return;// 防止因为多线程同步而导致中间数据丢失
                // An empty queue ends the loop; the next sendData posts message 1 to restart it.
                if (connector == null || dataQueue.peek() == null) {
                    handler.removeMessages(1);
                    return;
                }
                startTimeout();
                sending = true;
                // The frame is peeked, and polled only after a successful write, so a failed frame
                // stays at the head to be tried again.
                if (connector.writeData(dataQueue.peek())) {
                    failCount = 0;
                    // Kept so retrySend can push this frame back for a resend.
                    lastSentData = dataQueue.poll();
                    if (autoSendNextData)
                        handler.sendEmptyMessageDelayed(1, 100);
                } else {
                    ++failCount;
                    // Trace: failed writes one and two post message -1 for another try after 100
                    // ms; the third in a row ends the request through sendFailed, and any success
                    // resets the count to 0.
                    if (failCount >= 3) {
                        handler.removeMessages(1);
                        handler.removeMessages(-1);
                        sendFailed();
                    } else {
                        handler.sendEmptyMessageDelayed(-1, 100);
                    }
                }
                sending = false;
            }
        }
    }

    /**
     * Supplies the request-specific rules for reading replies; resultListener asks isNoCard first,
     * then isDataMatch, then wrapResult and isFinished.
     */
    public interface IBleResultDataHandle<E> {
        /**
         * 判断蓝牙结果{@code result}是否所要所需的结果
         *
         * @param result 蓝牙回调返回的结果
         * @return true:是想要的数据<br/>false:其他数据
         */
        boolean isDataMatch(byte[] result);

        boolean isNeedRetry(byte[] result);

        /**
         * 把不同的结果包装成同一个类型的结果，请严格参照返回的数据包进行处理
         *
         * @param result 蓝牙回调返回的结果
         */
        void wrapResult(byte[] result);

        /**
         * 蓝牙的结果是否已经完成了，比如读卡功能可能会返回一下结果，但我们不需要过程结果，只需要结果
         * <ul>
         * <li>寻卡：成功结果(已接触)、成功结果(未接触)</li>
         * <li>读卡：寻卡、密钥校验、读、结果成功</li>
         * <li>写卡：寻卡、密钥校验、写、结果成功</li>
         * </ul>
         *
         * @param result 蓝牙回调返回的结果
         * @return true：完成
         */
        boolean isFinished(byte[] result);

        /**
         * {@link #wrapResult(byte[])}进行过数据包装后，才有结果可以返回
         *
         * @return 根据获得的结果生成处理后的结果
         */
        E resultWrapResult();

        /**
         * Checked before any other test on each reply; true ends the request with
         * BleNoCardException.
         */
        boolean isNoCard(byte[] result);
    }
}
