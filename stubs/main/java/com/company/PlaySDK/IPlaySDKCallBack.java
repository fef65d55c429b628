package com.company.PlaySDK;

/** PlaySDK stand-in (stubs/): the demux callback type; the stand-in never calls it. */
public interface IPlaySDKCallBack {
	interface fDemuxCBFun {
		void invoke(int frameType, byte[] buffer, int buffersize, byte[] extraData, int extradata,
				DEMUX_INFO dInfo, long userId);
	}

	class DEMUX_INFO {
	}
}
