/*
 * Defines integer codes for Bluetooth door-opening progress and errors, and wires them into a
 * BleOpenDoorView. initStatusView registers a status for each code and shows the normal state. The
 * predicate methods test the view's current code to decide whether a resend or a status switch is
 * allowed, and each returns false for a null view.
 */
package com.beltabex.QRMasterBTSDK.view.ble;

import android.view.View;

import com.beltabex.QRMasterBTSDK.R;

public class StatusViewManager {
    /** 状态 */
    /** 正常状态 */
    public static final int STATUS_NORMAL = 0;
    /** 开锁中 */
    public static final int STATUS_SCANNING = 1;
    /** 连接上门锁正常状态 */
    public static final int STATUS_SUCCESS_NORMAL = 3;
    /** 开锁成功状态 */
    public static final int STATUS_OPEN_SUCCESS_NORMAL = 4;
    /** 开锁成功, 但门已关 */
    public static final int STATUS_OPEN_SUCCESS_DOOR_CLOSED = 5;

    /** 蓝牙未开启 */
    public static final int ERROR_TYPE_BLE_NOT_OPEN = -2;
    /** 蓝牙连接门禁失败 */
    public static final int ERROR_TYPE_BLE_CONNECT_FAIL = -3;
    /** 蓝牙开锁失败 */
    public static final int ERROR_TYPE_OPEN_DOOR_FAIL = -4;
    /** 蓝牙获取门禁秘钥失败 */
    public static final int ERROR_TYPE_GET_REMOTE_KEY_FAIL = -5;
    /** 房间的门禁没有MAC */
    public static final int ERROR_TYPE_NO_MAC = -6;
    /** 房间的门禁没有秘钥 */
    public static final int ERROR_TYPE_NO_KEY = -7;
    public static void initStatusView(BleOpenDoorView statusView, View.OnClickListener onClickListener) {
        // Four error codes share this single status object, so they show the same icon and text.
        final BleOpenDoorView.Status errorStatus = new BleOpenDoorView.Status(R.drawable.ic_connect_fail_circle, R.string.hint_ble_error_tips);
        final BleOpenDoorView.Status noMacStatus = new BleOpenDoorView.Status(R.drawable.ic_connect_fail_circle, R.string.hint_room_no_mac_need_auth);
        final BleOpenDoorView.Status noKeyStatus = new BleOpenDoorView.Status(R.drawable.ic_connect_fail_circle, R.string.hint_room_no_key);
        final BleOpenDoorView.Status normalStatus = new BleOpenDoorView.Status(R.drawable.ic_connect_fail_circle, R.string.hint_click_connect_ble_open_door);
        final BleOpenDoorView.Status openningStatus = new BleOpenDoorView.Status(R.drawable.ic_anim_connect, 0);
        final BleOpenDoorView.Status connectSuccessStatus = new BleOpenDoorView.Status(R.drawable.ic_connect_success_circle, R.string.text_connect_success);
        final BleOpenDoorView.Status openDoorSuccessStatus = new BleOpenDoorView.Status(R.drawable.ic_connect_success_circle, R.string.hint_door_is_opened);
        final BleOpenDoorView.Status doorClosedStatus = new BleOpenDoorView.Status(R.drawable.ic_connect_success_circle, R.string.hint_door_is_closed);

        // SCANNING is registered first with an icon resource, so it already becomes the ball's
        // default state through addCenterIconState; the later setDefaultState call sets it again.
        statusView
                .putStatus(StatusViewManager.STATUS_SCANNING, openningStatus)
                .putStatus(StatusViewManager.ERROR_TYPE_BLE_NOT_OPEN, errorStatus)
                .putStatus(StatusViewManager.ERROR_TYPE_BLE_CONNECT_FAIL, errorStatus)
                .putStatus(StatusViewManager.ERROR_TYPE_GET_REMOTE_KEY_FAIL, errorStatus)
                .putStatus(StatusViewManager.ERROR_TYPE_NO_KEY, noKeyStatus)
                .putStatus(StatusViewManager.ERROR_TYPE_NO_MAC, noMacStatus);
        statusView
                .putStatus(StatusViewManager.STATUS_NORMAL, normalStatus)
                .putStatus(StatusViewManager.STATUS_SUCCESS_NORMAL, connectSuccessStatus)
                .putStatus(StatusViewManager.STATUS_OPEN_SUCCESS_NORMAL, openDoorSuccessStatus)
                .putStatus(StatusViewManager.STATUS_OPEN_SUCCESS_DOOR_CLOSED, doorClosedStatus)
                .putStatus(StatusViewManager.ERROR_TYPE_OPEN_DOOR_FAIL, errorStatus);
        // switchTo has to follow the registrations, because it ignores keys that have not been put
        // yet.
        statusView.switchTo(StatusViewManager.STATUS_NORMAL);
        statusView.setDefaultState(StatusViewManager.STATUS_SCANNING);
        statusView.setOnClickListener(onClickListener);
    }

    public static boolean isCanResendCard(BleOpenDoorView statusView) {
        // True only for the key-fetch, connect and open-door failures; for example, BLE_NOT_OPEN
        // (-2) gives false.
        return statusView != null && (statusView.getStatus() == StatusViewManager.ERROR_TYPE_GET_REMOTE_KEY_FAIL ||
                statusView.getStatus() == StatusViewManager.ERROR_TYPE_BLE_CONNECT_FAIL ||
                statusView.getStatus() == StatusViewManager.ERROR_TYPE_OPEN_DOOR_FAIL);
    }

    /**
     * 是否处于交换数据中
     * @param statusView 状态View
     */
    public static boolean isDataSwitchingStatus(BleOpenDoorView statusView) {
        // Example: after switchTo(STATUS_SCANNING) this is true, and any later switch makes it
        // false.
        return statusView != null && statusView.getStatus() == StatusViewManager.STATUS_SCANNING;
    }

    /**
     * 状态View当前是否可以根据板子状态切换显示
     * @param statusView 状态View
     */
    public static boolean canSwitchStatusByViewStatus(BleOpenDoorView statusView) {
        // Allows a switch before any status has been shown, or while the not-open, connect-failure
        // or open-door-failure error is showing; every progress state gives false.
        return statusView != null
                && (statusView.isNoStatusShown()
                || statusView.getStatus() == StatusViewManager.ERROR_TYPE_BLE_NOT_OPEN
                || statusView.getStatus() == StatusViewManager.ERROR_TYPE_BLE_CONNECT_FAIL
                || statusView.getStatus() == StatusViewManager.ERROR_TYPE_OPEN_DOOR_FAIL);
    }

}
