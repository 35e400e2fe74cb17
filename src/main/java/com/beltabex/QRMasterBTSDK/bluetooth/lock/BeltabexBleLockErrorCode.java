/*
 * Integer result codes for lock operations, with their user-facing text. Positive codes match the
 * error byte a lock command frame can carry. Negative codes cover Bluetooth being off, missing
 * permission, a failed connection and an unreadable error byte. getErrorStr turns any of them into
 * a string resource through the supplied Context.
 */
package com.beltabex.QRMasterBTSDK.bluetooth.lock;

import android.content.Context;

import com.beltabex.QRMasterBTSDK.R;

public class BeltabexBleLockErrorCode {
    /**
     * Returned by BeltabexBleLockLockDataUtils.getDataErrorCode when the declared payload is too
     * short to hold an error byte; getErrorStr gives it the default text.
     */
    public static final int UNKNOWN_ERROR = -1;
    /**
     * 解码成功
     */
    public static final int SUCCESS = 1;
    /**
     * The codes below are written partly in decimal and partly in hex (0x0e = 14, 0x0f = 15, 0x12
     * = 18, 0x14 = 20, 0x1e = 30); they must stay distinct, or the switch in getErrorStr will not
     * compile.
     */
    public static final int KEY_ERROR = 3;
    /**
     * 沙漏值
     */
    public static final int CARD_TYPE_ERROR = 4;
    /**
     * 无客钥匙
     */
    public static final int NO_CUSTOMER_ERROR = 5;
    /**
     * 房号不一致
     */
    public static final int ROOM_NUMBER_ERROR = 6;
    /**
     * 退房时间大于开始时间
     */
    public static final int TIME_ERROR = 7;
    /**
     * 批次不一致
     */
    public static final int BATCH_ERROR = 8;
    /**
     * 房间禁用
     */
    public static final int ROOM_CLOSED_ERROR = 13;
    /**
     * 卡非本小区
     */
    public static final int HOTEL_NUMBER_ERROR = 0x0f;
    /**
     * 通行卡操作数量小于0
     */
    public static final int AGENTS_NUMBER_ERROR = 0x1e;
    /**
     * 电量不足
     */
    public static final int LOW_BATTERY_ERROR = 0x0e;
    /**
     * 锁未处于有效时间内
     */
    public static final int INEFFECTIVE_TIME_ERROR = 0x12;
    /**
     * 导入品牌不一致(当前锁加载了其他品牌的数据)
     */
    public static final int INVALID_BRAND_ERROR = 0x14;

    /**
     * A lock error byte is returned sign-extended, so a byte of 0xFE, 0xFD or 0xFC would read as
     * one of these three values.
     */
    public static final int BLE_NOT_OPEN_ERROR = -2;
    public static final int BLE_PERMISSION_DENIED_ERROR = -3;
    public static final int BLE_CONNECT_ERROR = -4;


    /**
     * Needs a non-null Context because every branch reads a string resource; any value without its
     * own case falls to the default message.
     */
    public static String getErrorStr(Context context, int errorCode) {
        switch (errorCode) {
            case BeltabexBleLockErrorCode.SUCCESS://解码成功
            case BeltabexBleLockErrorCode.KEY_ERROR://PWD验证错误，输入有误
                return context.getString(R.string.hint_lock_psw_error);
            case BeltabexBleLockErrorCode.CARD_TYPE_ERROR://非法钥匙
                return context.getString(R.string.hint_key_type_error);
            case BeltabexBleLockErrorCode.NO_CUSTOMER_ERROR://退房卡空卡
                return context.getString(R.string.hint_lock_checkout);
            case BeltabexBleLockErrorCode.ROOM_NUMBER_ERROR://房号不正确
                return context.getString(R.string.hint_room_num_error);
            case BeltabexBleLockErrorCode.TIME_ERROR://时间错误
                return context.getString(R.string.hint_key_time_error);
            case BeltabexBleLockErrorCode.BATCH_ERROR://批次不正确
                return context.getString(R.string.hint_batch_num_error);
            case BeltabexBleLockErrorCode.ROOM_CLOSED_ERROR://房间已关闭，卡为禁用卡
                return context.getString(R.string.hint_room_locked);
            case BeltabexBleLockErrorCode.LOW_BATTERY_ERROR://门锁电池电量低
                return context.getString(R.string.hint_low_battery_error);
            case BeltabexBleLockErrorCode.HOTEL_NUMBER_ERROR://不是本小区的卡片
                return context.getString(R.string.hint_community_error);
            case BeltabexBleLockErrorCode.INEFFECTIVE_TIME_ERROR://锁未处于有效时间内
                return context.getString(R.string.hint_invalid_ineffective_time_error);
            case BeltabexBleLockErrorCode.INVALID_BRAND_ERROR://导入品牌不一致
                return context.getString(R.string.hint_invalid_brand);
            case BeltabexBleLockErrorCode.AGENTS_NUMBER_ERROR://通行卡操作数量小于等于0
                return context.getString(R.string.hint_key_data_error);
            case BeltabexBleLockErrorCode.BLE_PERMISSION_DENIED_ERROR://未授权蓝牙定位
                return context.getString(R.string.text_grant_bluetooth_permission);
            case BeltabexBleLockErrorCode.BLE_NOT_OPEN_ERROR://蓝牙未开启
                return context.getString(R.string.text_is_no_open_bluetooth);
            case BeltabexBleLockErrorCode.BLE_CONNECT_ERROR://蓝牙连接设备失败
                return context.getString(R.string.hint_ble_error_tips);
            // Covers UNKNOWN_ERROR and any code without a case above, such as an error byte from
            // the lock that matches none of these constants.
            default:
                return context.getString(R.string.hint_key_error);
        }
    }
}
