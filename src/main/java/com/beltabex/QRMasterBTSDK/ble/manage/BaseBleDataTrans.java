/*
 * Base class for one BLE request that writes bytes through a BleConnector and handles the
 * characteristic results the connector reports. A private listener hands every result to the
 * abstract onBleCharacteristicResult, but only while it is attached: a subclass calls
 * attachOnBleCharacteristicResultListener before expecting replies and
 * detachOnBleCharacteristicResultListener when done. sendData passes bytes straight to the
 * connector.
 */
package com.beltabex.QRMasterBTSDK.ble.manage;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.beltabex.QRMasterBTSDK.ble.connector.BleConnector;

/**
 * 说明：所有的数据传输(发送、接收)，都必须要遵循：发送->接收->发送...这个规则进行<br/>
 * <ul>
 * <li>该实现类会为 {@link BleConnector} 添加一个最初级的 {@link BleConnector.OnBleCharacteristicResultListener}，响应结果交给 {@link #onBleCharacteristicResult(BluetoothGatt, BluetoothGattCharacteristic, byte[])} 处理</li>
 * </ul>
 */

public abstract class BaseBleDataTrans {
    /* 初级 {@link BleConnector.OnBleCharacteristicResultListener} 响应监听器 */
    private BleConnector.OnBleCharacteristicResultListener characteristicListener = new BleConnector.OnBleCharacteristicResultListener() {
        @Override
        public void onResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] result) {
            // Each reply goes unfiltered to the subclass, which must tell its own replies from
            // others.
            onBleCharacteristicResult(gatt, characteristic, result);
        }
    };
    private BleConnector connector;

    public BaseBleDataTrans(BleConnector connector) {
        this.connector = connector;
    }

    /**
     * 子类如果需要对响应结果进行处理，请在该函数内部进行
     */
    protected abstract void onBleCharacteristicResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] result);

    /**
     * 添加数据接收监听，子类可以调用该函数来监听从蓝牙传输过来的数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void attachOnBleCharacteristicResultListener() {
        // Until this runs, results from the connector never reach onBleCharacteristicResult.
        connector.setOnBleCharacteristicResultListener(characteristicListener);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void detachOnBleCharacteristicResultListener() {
        connector.removeOnBleCharacteristicResultListener();
    }

    /**
     * 通过 {@link BleConnector#writeData(byte[])} 发送数据
     *
     * @return 数据是否发送到蓝牙
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean sendData(byte[] data) {
        // Returns writeData's result as is; nothing is queued or retried here.
        return connector.writeData(data);
    }
}
