package com.company.NetSDK;

/** NetSDK stand-in (stubs/): a point in time, month 1 to 12. */
public class NET_TIME {
	public int dwYear;
	public int dwMonth;
	public int dwDay;
	public int dwHour;
	public int dwMinute;
	public int dwSecond;
}
