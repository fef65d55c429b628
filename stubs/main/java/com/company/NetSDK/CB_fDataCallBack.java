package com.company.NetSDK;

/** NetSDK stand-in (stubs/): receives playback data. */
public interface CB_fDataCallBack {
	int invoke(long lPlayHandle, int dwDataType, byte[] pBuffer, int dwBufSize);
}
