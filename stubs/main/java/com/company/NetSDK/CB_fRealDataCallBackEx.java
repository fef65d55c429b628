package com.company.NetSDK;

/** NetSDK stand-in (stubs/): receives live view data. */
public interface CB_fRealDataCallBackEx {
	void invoke(long lRealHandle, int dwDataType, byte[] pBuffer, int dwBufSize, int param);
}
