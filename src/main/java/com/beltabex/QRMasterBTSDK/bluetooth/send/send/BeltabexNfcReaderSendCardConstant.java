package com.beltabex.QRMasterBTSDK.bluetooth.send.send;

/**
 * 描述： 系统串口通讯通用变量
 */
public class BeltabexNfcReaderSendCardConstant {

	// 表示通讯包的类型，通讯串口通讯包有以下几种类型：下发卡片类型，下发认证类型，下发断开BLE连接类型，下发 加密类型，串口错误包类型
	public static final class PackageType {

		/**
		 * Package type bytes sit at PACKAGE_TYPE_INDEX, right after the two INIT_FLAG bytes.
		 */
		public static final byte TYPE_SEND_CARD = (byte) 0xBB; //通讯数据包中存有下发卡片的数据
		public static final byte TYPE_AUTH = (byte) 0XAA; //通讯数据包中存储认证数据的数据包
		public static final byte TYPE_LOGOUT = (byte) 0XDD; //通讯数据包中数据存储里面要求断开BLE连接的数据包
		public static final byte TYPE_ENCRYPT = (byte) 0XCC; //通讯数据包中数据存储里面要求进行加密的数据包
		/**
		 * A reply of this type means the reader got a malformed packet; isPackageDataFormatError
		 * treats it as a request to resend.
		 */
		public static final byte TYPE_DATA_ERROR = (byte) 0X55; //通讯数据包中数据存储里面通讯数据错误的数据包

	}

	// 表示在每个通讯包的情况下:成功，失败或者无卡操作情况
	public static final class OperateType {
		/**
		 * Operate bytes sit at OPERATE_TYPE_INDEX and are mapped to BeltabexSendCardLockCode values
		 * by getOperateTypeCode.
		 */
		public static final byte TYPE_SUCCESS = (byte) 0x0E; //通讯数据包中的所有操作都成功了
		public static final byte TYPE_FAIL_OR_NO_CARD = (byte) 0x0F; //通讯数据包中的序列操作成功了，但是包出现卡片操作失败或者无卡的情况
		/**
		 * Any operate byte not listed here maps to BeltabexSendCardLockCode.UNKNOWN.
		 */
		public static final byte TYPE_CARD_FORMAT_ERROR = 0x0C; //通讯数据包中的序列操作成功了,但是包出现卡片格式错误的问题
	}

	//通讯数据包中的表示初始标志的前面两个字节,数值为0XBB0XDD
	public static final byte[] INIT_FLAG = {(byte) 0xBB, (byte) 0xDD};

	//通讯数据包中表示包类型的字节在整个包里的下表位置
	public static final int PACKAGE_TYPE_INDEX = 2;

	//通讯数据包中表示卡操作的字节在整个包里面的下表位置
	public static final int OPERATE_TYPE_INDEX = 3;

	//通讯数据包中表示卡数据包中表示长度的字节在整个包里面的下表位置
	public static final int DATA_LENGTH = 2;

	//通讯数据包中表疑心数据的异或校验值直接在整个包里面的下表位置
	public static final int XOR_INDEX = 6;

	//终止标志,通讯包消息的结束位
	public static final byte[] END_FLAG = {0x0D, 0x0A};

}
