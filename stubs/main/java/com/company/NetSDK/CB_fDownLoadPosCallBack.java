package com.company.NetSDK;

/** NetSDK stand-in (stubs/): playback progress in bytes; -1 as the downloaded size marks the end. */
public interface CB_fDownLoadPosCallBack {
	void invoke(long lPlayHandle, int dwTotalSize, int dwDownLoadSize);
}
