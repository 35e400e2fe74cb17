/*
 * Accumulates a lock's reply to an open command, which may be spread over several packets, into
 * one Result. wrapResult counts every packet and copies fields only from command packets.
 * isFinished compares that count with the packet count read from the current packet, so a packet
 * is counted only after it has gone through wrapResult. isNeedRetry zeroes the count when the lock
 * reports a send error.
 */
package com.beltabex.QRMasterBTSDK.bluetooth.transform;

import com.beltabex.QRMasterBTSDK.ble.manage.BleDataTransformer;
import com.beltabex.QRMasterBTSDK.bluetooth.lock.BeltabexBleLockLockDataUtils;

/**
 * desc   : 解析开锁后蓝牙锁返回的数据
 */
public class OpenBleLockTransformer implements BleDataTransformer.IBleResultDataHandle<OpenBleLockTransformer.Result> {

    /**
     * One Result lives as long as the transformer and is never cleared, so fields set by an
     * earlier packet or attempt stay until a later command packet overwrites them.
     */
    private Result result;
    //【当一个订阅通道返回的数据包个数已经大于等于直接在数据中声明的数据包个数】，判定为传输已经完成
    private int receivedCount;

    public OpenBleLockTransformer() {
        result = new Result();
        this.receivedCount = 0;
    }

    @Override
    public boolean isDataMatch(byte[] result) {
        return BeltabexBleLockLockDataUtils.checkDataMatch(result);
    }

    @Override
    public boolean isNeedRetry(byte[] result) {

        //上传数据有误，需要重新上传
        boolean returnValue = BeltabexBleLockLockDataUtils.isDeviceSendDataError(result);
        if (returnValue) {
            receivedCount = 0;
        }

        return returnValue;
    }

    @Override
    public boolean isNoCard(byte[] result) {
        // An open reply is never treated as a no-card case.
        return false;
    }

    @Override
    public void wrapResult(byte[] resultObject) {

        if (BeltabexBleLockLockDataUtils.isCommandPackageData(resultObject)) {
            result.isSuccess = BeltabexBleLockLockDataUtils.isSuccessData(resultObject);
            result.isOpen = BeltabexBleLockLockDataUtils.isCommandDataDoorOpen(resultObject);
            // battery is filled only on success and lockErrorState only on failure, so after a
            // success lockErrorState keeps its default of -1.
            if (result.isSuccess) {
                result.battery = BeltabexBleLockLockDataUtils.getLockBatteryPercent(resultObject);
            } else {
                result.lockErrorState = BeltabexBleLockLockDataUtils.getDataErrorCode(resultObject);
            }
        }
        receivedCount++;
    }

    @Override
    public boolean isFinished(byte[] resultObject) {
        // With a declared count of 3, the first two packets give counts 1 and 2 (false) and the
        // third gives 3 (true).
        return receivedCount >= BeltabexBleLockLockDataUtils.getDataPackageCount(resultObject);
    }

    @Override
    public Result resultWrapResult() {
        return result;
    }

    public static class Result {

        public boolean isSuccess;
        public boolean isOpen;
        public int lockErrorState = -1;
        public int battery;
        @Override
        public String toString() {
            return "Result{" +
                    "isSuccess=" + isSuccess +
                    ", isOpen=" + isOpen +
                    ", lockErrorState=" + lockErrorState +
                    ", battery=" + battery +
                    '}';
        }
    }

}
