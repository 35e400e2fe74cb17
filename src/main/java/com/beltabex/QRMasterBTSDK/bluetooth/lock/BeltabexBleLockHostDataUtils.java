/*
 * Builds the frames the phone writes to the lock. coverDataToDataPackages splits a payload into
 * chunks of up to 14 bytes and wraps each one through buildDataPackage. createQraDataPackage wraps
 * a single payload as frame 1 of 1. Each frame gets the FA AF flag, the count, number and length
 * bytes, then the payload and an XOR check byte over all preceding bytes.
 */
package com.beltabex.QRMasterBTSDK.bluetooth.lock;

import com.beltabex.QRMasterBTSDK.bluetooth.CrcUtils;

public class BeltabexBleLockHostDataUtils {

    private BeltabexBleLockHostDataUtils() {
    }

    /**
     * 封装数据包
     *
     * @param packageNo   当前数据包索引
     * @param packageSize 数据包总数
     * @param data        有效数据
     * @return byte[]
     */
    private static byte[] buildDataPackage(byte packageNo, byte packageSize, byte[] data) {
        // Returns null for a missing payload or one longer than 14 bytes, so a frame built here
        // never exceeds 20 bytes.
        if (data == null || data.length > BeltabexBleLockConstant.HOST.DATA_MAX_LENGTH)
            return null;

        byte[] dataPackage = new byte[data.length + BeltabexBleLockConstant.HOST.DATA_MIN_LENGTH];
        writeHostInitFlag(dataPackage);
        dataPackage[BeltabexBleLockConstant.HOST.PACKAGE_COUNT_INDEX] = packageSize;//数据包总数
        dataPackage[BeltabexBleLockConstant.HOST.PACKAGE_NO_INDEX] = packageNo;//当前数据包索引
        dataPackage[BeltabexBleLockConstant.HOST.DATA_LENGTH_INDEX] = (byte) data.length;//有效数据长度
        System.arraycopy(data, 0, dataPackage, BeltabexBleLockConstant.HOST.DATA_START_INDEX_IN_PACKAGE, data.length);
        // Example: payload 01 02 as package 1 of 1 gives FA AF 01 01 02 01 02 54, where 54 is the
        // XOR of the seven bytes before it.
        dataPackage[dataPackage.length - 1] = CrcUtils.calculateXorSum(dataPackage, dataPackage.length - 1);
        return dataPackage;
    }

    private static void writeHostInitFlag(byte[] dataPackage) {
        System.arraycopy(BeltabexBleLockConstant.HOST.HOST_INIT_FLAG, 0, dataPackage, 0, BeltabexBleLockConstant.HOST.INIT_FLAG_LEN);
    }

    /**
     * 将要发送的 data，按照协议转换为对应的数据包
     *
     * @param data 要发送的数据
     * @return 每包最多 14 字节有效数据的数据包数组
     */
    public static byte[][] coverDataToDataPackages(byte[] data) {
        /*计算数据总数据包个数*/
        int fullPackageCount;//满包数量
        int divRemainder;//补位数量
        // Example: 30 bytes give 2 full packages and a remainder of 2, so 3 frames whose payloads
        // start at offsets 0, 14 and 28; an empty array gives no frames.
        fullPackageCount = data.length / BeltabexBleLockConstant.HOST.DATA_MAX_LENGTH;//计算整包需要数量,会自动去尾
        //计算余包情况
        divRemainder = data.length - fullPackageCount * BeltabexBleLockConstant.HOST.DATA_MAX_LENGTH;
        //获取整包+余包总包数
        int packageCount = Math.max(0, fullPackageCount) + (divRemainder > 0 ? 1 : 0);
        //构建封包
        byte[][] dataPackages = new byte[packageCount][];

        // Package numbers start at 1, and both the number and the count are narrowed to one byte
        // when written into the frame.
        for (int packageNo = 1; packageNo <= packageCount; packageNo++) {
            //循环为每个封包传入数据
            byte[] dataPiece;//有效数据
            if (packageNo <= fullPackageCount) {
                //如果是满包
                dataPiece = new byte[BeltabexBleLockConstant.HOST.DATA_MAX_LENGTH];
                System.arraycopy(data, (packageNo - 1) * BeltabexBleLockConstant.HOST.DATA_MAX_LENGTH, dataPiece, 0, BeltabexBleLockConstant.HOST.DATA_MAX_LENGTH);
            } else {
                //余包
                dataPiece = new byte[divRemainder];
                System.arraycopy(data, (packageNo - 1) * BeltabexBleLockConstant.HOST.DATA_MAX_LENGTH, dataPiece, 0, divRemainder);
            }
            //给封包赋值 有效数据
            dataPackages[packageNo - 1] = buildDataPackage((byte) packageNo, (byte) packageCount, dataPiece);
        }

        return dataPackages;
    }

    /**
     * 生成单包QRA数据包
     *
     * @param qrPackage 有效数据
     * @return 数据包
     */
    public static byte[] createQraDataPackage(byte[] qrPackage) {
        // Accepts any payload length, so the frame is qrPackage.length + 6 bytes and the length
        // byte holds that length narrowed to one byte.
        byte[] dataPackage = new byte[qrPackage.length + BeltabexBleLockConstant.HOST.DATA_MIN_LENGTH];
        writeHostInitFlag(dataPackage);
        dataPackage[BeltabexBleLockConstant.HOST.PACKAGE_COUNT_INDEX] = 1;//数据包总数
        dataPackage[BeltabexBleLockConstant.HOST.PACKAGE_NO_INDEX] = 1;//当前数据包索引
        dataPackage[BeltabexBleLockConstant.HOST.DATA_LENGTH_INDEX] = (byte) qrPackage.length;//有效数据长度
        System.arraycopy(qrPackage, 0, dataPackage, BeltabexBleLockConstant.HOST.DATA_START_INDEX_IN_PACKAGE, qrPackage.length);
        dataPackage[dataPackage.length - 1] = CrcUtils.calculateXorSum(dataPackage, dataPackage.length - 1);
        return dataPackage;
    }

}
