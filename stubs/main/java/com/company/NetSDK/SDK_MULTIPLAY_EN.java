package com.company.NetSDK;

/** NetSDK stand-in (stubs/): answer of QuerySystemInfo type 257, whether multi-play is enabled. */
public class SDK_MULTIPLAY_EN {
	public int nEnable;
}
