package com.beltabex.QRMasterBTSDK.bluetooth.send.send;

/**
 * 描述： 保存NFC设备的错误码
 */
public class BeltabexSendCardLockCode {

	//未知NFC状态
	public static int UNKNOWN = Integer.MIN_VALUE;
	//成功
	public static int SUCCESS = 0;
	//无卡
	public static int READER_NO_CARD_ATTCH = -1;
	//卡片格式不正确
	public static int READER_CARD_ERROR = -2;

}
