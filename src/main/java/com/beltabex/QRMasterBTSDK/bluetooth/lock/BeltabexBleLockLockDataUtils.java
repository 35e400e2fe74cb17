/*
 * Reads frames received from the lock. checkDataMatch validates the length, the AB BA flag and the
 * XOR check byte, and the other readers expect a frame that passed it. They test the type byte for
 * a command or record frame, then read the command type, status nibbles, battery and error code at
 * fixed payload offsets. On short frames the private byte readers return 0xff, which matches no
 * command type and reads as failure rather than success.
 */
package com.beltabex.QRMasterBTSDK.bluetooth.lock;

import com.beltabex.QRMasterBTSDK.bluetooth.CrcUtils;

public class BeltabexBleLockLockDataUtils {

    /**
     * 检测门锁返回的数据是否正常可用
     */
    public static boolean checkDataMatch(byte[] data) {
        // Accepts lengths 7 to 20. For example, AB BA 01 01 A0 00 B1 is a minimal 7-byte command
        // frame that passes, with check byte B1 being the XOR of the six bytes before it.
        if (data == null) {
            //数据包不存在
            return false;
        } else if (data.length > BeltabexBleLockConstant.BLE.DATA_MIN_LENGTH + BeltabexBleLockConstant.BLE.DATA_MAX_LENGTH) {
            //数据包超出最大长度
            return false;
        } else if (data.length < BeltabexBleLockConstant.BLE.DATA_MIN_LENGTH) {
            //数据包长度不足最小的指令包
            return false;
        }
        //检测初始值
        boolean isInitData = hasBleInitFlag(data);
        if (!isInitData) {
            return false;
        }
        return data[data.length - 1] == CrcUtils.calculateXorSum(data, data.length - 1);
    }

    /**
     * 检测门锁数据包头标识
     */
    private static boolean hasBleInitFlag(byte[] data) {
        // Compares the first two bytes with AB BA; checkDataMatch has already ensured at least 7
        // bytes, so both indexes are in range.
        boolean isInitData = true;
        for (int i = 0; i < BeltabexBleLockConstant.BLE.BLE_INIT_FLAG.length; i++) {
            if (data[i] == BeltabexBleLockConstant.BLE.BLE_INIT_FLAG[i]) {
                continue;
            }
            isInitData = false;
            break;
        }
        return isInitData;
    }

    /**
     * 该门锁数据包是否是指令包
     */
    public static boolean isCommandPackageData(byte[] data) {
        // Has no null or length check, unlike isRecordPackageData, so it must only get a frame
        // that passed checkDataMatch, which guarantees that index 4 exists.
        return data[BeltabexBleLockConstant.BLE.PACKAGE_TYPE_INDEX] == BeltabexBleLockConstant.BLE.PACKAGE_TYPE.COMMAND_TYPE;
    }

    /**
     * 该门锁数据包是否是记录包
     */
    public static boolean isRecordPackageData(byte[] data) {
        if (data == null || data.length <= BeltabexBleLockConstant.BLE.PACKAGE_TYPE_INDEX) {
            return false;
        }
        return data[BeltabexBleLockConstant.BLE.PACKAGE_TYPE_INDEX] == BeltabexBleLockConstant.BLE.PACKAGE_TYPE.RECORD_TYPE;
    }

    /**
     * 获取当前数据包的索引值
     */
    public static int getDataPackageNumber(byte[] data) {
        // These header bytes come back sign-extended, so values above 127 are returned as negative
        // numbers.
        return data[BeltabexBleLockConstant.BLE.PACKAGE_NO_INDEX];
    }

    /**
     * 获取数据包总数
     */
    public static int getDataPackageCount(byte[] data) {
        return data[BeltabexBleLockConstant.BLE.PACKAGE_COUNT_INDEX];
    }

    /**
     * 获取有效数据长度
     */
    private static int getDataLength(byte[] data) {
        return data[BeltabexBleLockConstant.BLE.DATA_LENGTH_INDEX];
    }

    /**
     * 检测门锁数据是否返回的成功信息
     */
    public static boolean isSuccessData(byte[] data) {
        return isCommandSuccess(data) || isRecordSuccess(data);
    }

    /**
     * 检测该门锁数据为指令包，且命令执行成功
     */
    private static boolean isCommandSuccess(byte[] data) {
        if (isCommandPackageData(data)) {
            // Only the low nibble counts here: status 0x8E gives 0x0E, which means success, while
            // its high nibble 0x80 also makes isCommandDataDoorOpen true.
            return (getCommandStatus(data) & (byte) 0x0f) == BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_STATUS.COMMAND_OPERA_SUCCESS;
        } else {
            return false;
        }
    }

    /**
     * 检测该门锁数据为指令包，且门处于打开状态
     */
    public static boolean isCommandDataDoorOpen(byte[] data) {
        if (isCommandPackageData(data)) {
            // (byte) 0xf0 sign-extends to 0xFFFFFFF0, as does a status such as 0x8E, so the result
            // is -128, which equals the sign-extended COMMAND_DOOR_OPEN; a close status such as
            // 0x4E gives 0x40 and no match.
            return (getCommandStatus(data) & (byte) 0xf0) == BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_STATUS.COMMAND_DOOR_OPEN;
        } else {
            return false;
        }
    }

    /**
     * 检测该门锁数据为记录包，且记录请求执行成功
     */
    private static boolean isRecordSuccess(byte[] data) {
        if (isRecordPackageData(data)) {
            // A record frame keeps its status at payload offset 0 (index 6) instead of offset 1.
            return (getRecordStatus(data) & (byte) 0x0f) == BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_STATUS.COMMAND_OPERA_SUCCESS;
        } else {
            return false;
        }
    }

    /**
     * 检测该门锁数据是否为记录包，且当前是返回的误码
     */
    public static boolean isRecordDataFail(byte[] data) {
        if (isRecordPackageData(data)) {
            return (getRecordStatus(data) & (byte) 0x0f) == BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_STATUS.COMMAND_OPERA_FAIL;
        } else {
            return false;
        }
    }

    /**
     * 获取门锁剩余电量百分比
     *
     * @return int 电量百分比，当前包不是操作状态指令包时返回 -1
     */
    public static int getLockBatteryPercent(byte[] data) {
        // The battery byte is at index 8, the third payload byte of an operation-status (0xb1)
        // command frame; any other frame returns -1.
        if(isCommandPackageData(data) && getCommandType(data) == BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_TYPE.COMMAND_OPERA_STATUS){
            return data[BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_BATTERY_INDEX_IN_COMMAND_DATA + BeltabexBleLockConstant.BLE.DATA_START_INDEX_IN_PACKAGE];
        }else {
            return -1;
        }
    }

    /**
     * 获取门锁返回的错误编码
     *
     * @return int 门锁返回的错误代码，有效数据长度不足时返回 UNKNOWN_ERROR
     */
    public static int getDataErrorCode(byte[] data) {
        int dataLength = getDataLength(data);
        // Uses the declared length field, not the array length: it must be at least 4 for the
        // error byte at index 9 to lie inside the payload, so a declared length of 3 yields
        // UNKNOWN_ERROR. The byte is returned signed.
        if (dataLength <= BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_ERROR_CODE_INDEX_IN_COMMAND_DATA) {
            return BeltabexBleLockErrorCode.UNKNOWN_ERROR;
        } else {
            return data[BeltabexBleLockConstant.BLE.DATA_START_INDEX_IN_PACKAGE + BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_ERROR_CODE_INDEX_IN_COMMAND_DATA];
        }
    }

    /**
     * 门锁是否返回了主机数据错误
     */
    public static boolean isDeviceSendDataError(byte[] data) {
        return isCommandPackageData(data) && getCommandType(data) == BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_TYPE.COMMAND_HOST_ERROR;
    }

    /**
     * 在当前数据包为指令包时，在当前位置的字节是命令类型字节
     *
     * @return byte
     */
    private static byte getCommandType(byte[] data) {
        // 0xff is the fallback because it equals none of the command type codes 0xb1, 0xb2 or
        // 0xba.
        if (data.length > (BeltabexBleLockConstant.BLE.DATA_START_INDEX_IN_PACKAGE + BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_TYPE_INDEX_IN_COMMAND_DATA)) {
            return data[BeltabexBleLockConstant.BLE.DATA_START_INDEX_IN_PACKAGE + BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_TYPE_INDEX_IN_COMMAND_DATA];
        } else {
            return (byte) 0xff;
        }
    }

    /**
     * 在当前数据包为指令包时，在当前位置的字节是命令执行后的状态
     *
     * @return byte
     */
    private static byte getCommandStatus(byte[] data) {
        // A missing status becomes 0xff: its low nibble 0x0f reads as failure, and its high nibble
        // 0xf0 matches neither door value.
        if (data.length > (BeltabexBleLockConstant.BLE.DATA_START_INDEX_IN_PACKAGE + BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_STATUS_INDEX_IN_COMMAND_DATA)) {
            return data[BeltabexBleLockConstant.BLE.DATA_START_INDEX_IN_PACKAGE + BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_STATUS_INDEX_IN_COMMAND_DATA];
        } else {
            return (byte) 0xff;
        }
    }

    /**
     * 在当前数据包为记录包时，在当前位置的字节是命令执行后的状态
     *
     * @return byte
     */
    private static byte getRecordStatus(byte[] data) {
        if (data.length > (BeltabexBleLockConstant.BLE.DATA_START_INDEX_IN_PACKAGE + BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_STATUS_INDEX_IN_RECORD_DATA)) {
            return data[BeltabexBleLockConstant.BLE.DATA_START_INDEX_IN_PACKAGE + BeltabexBleLockConstant.BLE.COMMAND_DATA.COMMAND_STATUS_INDEX_IN_RECORD_DATA];
        } else {
            return (byte) 0xff;
        }
    }

}
