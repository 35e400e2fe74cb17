/*
 * Holds one Bluetooth door key's details: mac, card data, start and end times, building, floor and
 * room names, logo URL and optional advertising data.
 */
package com.beltabex.QRMasterBTSDK.domain.pojo;

/**
 * 蓝牙开门具体信息
 */
public class BleInfo {
	public String mac;
	public String cardNo;
	public String startTime;
	public String endTime;
	public String buildName;
	public String floorName;
	public String roomName;
	public String logoUrl;
	public String cardString;
	public CommercialData commercialData;
	public int displayFlag;

	public class CommercialData {
		public String companyName;
		public String adLink;
		public String adPath;
	}

}
