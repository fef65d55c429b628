package com.company.NetSDK;

/** NetSDK stand-in (stubs/): what a login learns of the device. */
public class NET_DEVICEINFO {
	public byte byChanNum;
}
