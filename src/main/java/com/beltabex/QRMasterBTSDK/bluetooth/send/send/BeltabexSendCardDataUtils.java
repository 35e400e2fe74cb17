/*
 * Validates and reads reply packets from the NFC card reader, using the offsets in
 * BeltabexNfcReaderSendCardConstant. checkDataMatch checks the length, the two-byte start flag and
 * the checksum byte. The other public methods each read one header byte: isSuccess and
 * getOperateTypeCode read the operate byte at index 3, and isPackageDataFormatError reads the
 * package-type byte at index 2. Each does its own length guard, so none of them depends on
 * checkDataMatch having passed.
 */
package com.beltabex.QRMasterBTSDK.bluetooth.send.send;

import com.beltabex.QRMasterBTSDK.bluetooth.CrcUtils;

/**
 * 描述： 生成下发卡信息的工具类
 */
public class BeltabexSendCardDataUtils {

	/**
	 * 检查下发卡的信息和数据是否匹配
	 *
	 * @return true 表示数据正常   false 数据错误需要重新发送
	 */
	public static boolean checkDataMatch(byte[] result) {

		if (result == null) {
			return false;
		}

		// Replies longer than 20 bytes, or shorter than a full packet (data up to XOR_INDEX, the
		// checksum and END_FLAG), are rejected before the header is read.
		if (result.length > 20 || result.length < BeltabexNfcReaderSendCardConstant.XOR_INDEX + 1 + BeltabexNfcReaderSendCardConstant.END_FLAG.length) {
			// The lower bound is 6 + 1 + 2 = 9 bytes, so a 9-byte reply has its checksum byte at
			// index 6 and END_FLAG at indexes 7–8. This guard also keeps isInitFlagValid from
			// reading past the array.
			return false;
		}

		if (!isInitFlagValid(result)) {
			return false;
		}

		// The byte compared against this value is the one just before END_FLAG, e.g. index 6 in a
		// 9-byte reply.
		byte xor = CrcUtils.calculateXorSum(result, BeltabexNfcReaderSendCardConstant.XOR_INDEX);

		//最后一个字节不是校验字节
		if (result[result.length - BeltabexNfcReaderSendCardConstant.END_FLAG.length - 1] != xor) {
			return false;
		}

		return true;
	}

	/**
	 * 判断数据的开头是否有效
	 */
	private static boolean isInitFlagValid(byte[] result) {

		boolean valid = true;

		for (int i = 0; i < BeltabexNfcReaderSendCardConstant.INIT_FLAG.length; i++) {

			// Compares byte by byte and stops at the first mismatch, e.g. a reply starting 0xBB
			// 0xDC fails at i = 1.
			if (result[i] == BeltabexNfcReaderSendCardConstant.INIT_FLAG[i]) {
				continue;
			}

			valid = false;
			break;

		}

		return valid;
	}

	/**
	 * 该次返回的操作是否成功
	 */
	public static boolean isSuccess(byte[] result) {

		// A reply of 3 bytes or fewer has no operate byte and counts as not successful.
		if (result == null || result.length <= BeltabexNfcReaderSendCardConstant.OPERATE_TYPE_INDEX) {
			return false;
		}

		return result[BeltabexNfcReaderSendCardConstant.OPERATE_TYPE_INDEX] == BeltabexNfcReaderSendCardConstant.OperateType.TYPE_SUCCESS;
	}

	/**
	 * 获取NFC设备的事务处理错误码
	 *
	 * @param result 收到的数据
	 * @return 以BeltabexSendCardLockCode设置的错误码为返回值
	 */
	public static int getOperateTypeCode(byte[] result) {

		if (result == null || result.length <= BeltabexNfcReaderSendCardConstant.OPERATE_TYPE_INDEX) {
			return BeltabexSendCardLockCode.UNKNOWN;
		}

		// The case labels are the byte constants, so 0x0F maps to READER_NO_CARD_ATTCH (-1) and
		// 0x0C maps to READER_CARD_ERROR (-2). Any unlisted byte maps to UNKNOWN.
		switch (getOperateByte(result)) {

			case BeltabexNfcReaderSendCardConstant.OperateType.TYPE_SUCCESS:
				return BeltabexSendCardLockCode.SUCCESS;
			case BeltabexNfcReaderSendCardConstant.OperateType.TYPE_FAIL_OR_NO_CARD:
				return BeltabexSendCardLockCode.READER_NO_CARD_ATTCH;
			case BeltabexNfcReaderSendCardConstant.OperateType.TYPE_CARD_FORMAT_ERROR:
				return BeltabexSendCardLockCode.READER_CARD_ERROR;
			default:
				return BeltabexSendCardLockCode.UNKNOWN;

		}

	}

	/**
	 * 获取标明操作的字节
	 */
	private static byte getOperateByte(byte[] result) {
		if (result == null || result.length <= BeltabexNfcReaderSendCardConstant.OPERATE_TYPE_INDEX) {
			// Byte.MIN_VALUE matches no OperateType constant, so getOperateTypeCode would turn it
			// into UNKNOWN.
			return Byte.MIN_VALUE;
		}

		return result[BeltabexNfcReaderSendCardConstant.OPERATE_TYPE_INDEX];
	}

	/**
	 * 判断包信息是否很顺利通讯,包信息创建失败或者传送过程中的出错情况会导致串口错误包的出现
	 *
	 * @return true 表示需要重新发送信息到NFC读写器 false 表示不需要重新发送
	 */
	public static boolean isPackageDataFormatError(byte[] result) {

		// A null reply, or one of length 2 or less with no package-type byte, counts as a format
		// error, so callers resend rather than accept it.
		if (result == null || result.length <= BeltabexNfcReaderSendCardConstant.PACKAGE_TYPE_INDEX) {
			return true;
		}

		return result[BeltabexNfcReaderSendCardConstant.PACKAGE_TYPE_INDEX] == BeltabexNfcReaderSendCardConstant.PackageType.TYPE_DATA_ERROR;
	}


}
