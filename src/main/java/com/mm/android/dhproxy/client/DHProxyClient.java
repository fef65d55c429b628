/*
 * Wraps the native ToUProxy library behind one opaque handle kept in mHandle. init or initWithName
 * must run first: it stores the handle the library returns and reports false when that value is 0
 * or -1. Every other public method checks for those same two values and returns -1 (or "failed"
 * from getDeviceInfo) without touching native code. Otherwise it logs the handle under the tag
 * proxy_log and passes its arguments plus the handle to the native method of the same name.
 */
package com.mm.android.dhproxy.client;

import android.util.Log;

public class DHProxyClient
{
	/**
	 * Each native method is private and called by exactly one public wrapper. All except Init and
	 * InitWithName receive the stored handle as an argument.
	 */
	private native int AddPort(String deviceId, long handle, int localPort, int remotePort);

	  private native int AddPortSync(String deviceId, long handle, int localPort, int remotePort, int timeout);

	  private native int AddTcpRelayPort(String deviceId, long handle, int localPort, int remotePort);

	  private native int AddTcpRelayPortSync(String deviceId, long handle, int localPort, int remotePort, int timeout);

	  private native int DelPort(int port, long handle);

	  private native int Exit(long handle);

	  private native String GetDeviceInfo(String deviceId, long handle);

	  private native int GetSockFamily(int port, long handle);

	  /**
	   * The returned long becomes mHandle; init treats 0 and -1 as failure.
	   */
	  private native long Init(String server, int serverPort, String key);

	  private native long InitWithName(String server, int serverPort, String key, String name);

	  private native int P2PGetOption(int option, long handle);

	  private native int P2PSetOption(int option, int value, long handle);

	  private native int PortStatus(int port, long handle);

	  private native int Query(String deviceId, long handle);

	  private native int QueryRate(int port, DHProxyRateParam rateParam, long handle);

	  private native int QueryRemoteInfo(int port, DHProxyRemotePortInfo remoteInfo, long handle);

	  private native int RegP2PTraversalInfoHandler(DHProxyEventNotifier notifier, long handle);

	  private native int SetLogLevel(int level, long handle);

	  private native int Status(long handle);

	  /**
	   * Returns -1 without a usable handle, else the native result unchanged. A native result of
	   * -1 therefore can't be told apart from the missing-handle case.
	   */
	  public int addPort(String deviceId, int localPort, int remotePort)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "addPort:" + this.mHandle);
	    return AddPort(deviceId, this.mHandle, localPort, remotePort);
	  }

	  /**
	   * Same guard as addPort; timeout is passed through to native code unchanged.
	   */
	  public int addPortSync(String deviceId, int localPort, int remotePort, int timeout)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "addPortSync:" + this.mHandle);
	    return AddPortSync(deviceId, this.mHandle, localPort, remotePort, timeout);
	  }

	  public int addTcpRelayPort(String deviceId, int localPort, int remotePort)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "addTcpRelayPort:" + this.mHandle);
	    return AddTcpRelayPort(deviceId, this.mHandle, localPort, remotePort);
	  }

	  public int addTcpRelayPortSync(String deviceId, int localPort, int remotePort, int timeout)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "addTcpRelayPortSync:" + this.mHandle);
	    return AddTcpRelayPortSync(deviceId, this.mHandle, localPort, remotePort, timeout);
	  }

	  public int delPort(int port)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "delPort:" + this.mHandle);
	    return DelPort(port, this.mHandle);
	  }

	  /**
	   * exit leaves mHandle as it is, so later calls still pass the guard and hand the same handle
	   * to native code.
	   */
	  public int exit()
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "exit:" + this.mHandle);
	    return Exit(this.mHandle);
	  }

	  public String getDeviceInfo(String deviceId)
	  {
	    // Without a handle this returns the string "failed", not null, so callers compare text
	    // rather than check for null.
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return "failed";
	    Log.d("proxy_log", "getDeviceInfo:" + this.mHandle);
	    return GetDeviceInfo(deviceId, this.mHandle);
	  }

	  public int getSockFamily(int port)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "getSockFamily:" + this.mHandle);
	    return GetSockFamily(port, this.mHandle);
	  }

	  /**
	   * Replaces any earlier handle without calling Exit on it. A failed call leaves mHandle at 0
	   * or -1, after which every guarded method returns early.
	   */
	  public boolean init(String server, int serverPort, String key)
	  {
	    this.mHandle = Init(server, serverPort, key);
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return false;
	    Log.d("proxy_log", "init:" + this.mHandle);
	    return true;
	  }

	  /**
	   * Same as init, except name is also passed to InitWithName.
	   */
	  public boolean initWithName(String server, int serverPort, String key, String name)
	  {
	    this.mHandle = InitWithName(server, serverPort, key, name);
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return false;
	    Log.d("proxy_log", "initWithName:" + this.mHandle);
	    return true;
	  }

	  public int p2pGetOption(int option)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "p2pGetOption:" + this.mHandle);
	    return P2PGetOption(option, this.mHandle);
	  }

	  public int p2pSetOption(int option, int value)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "p2pSetOption:" + this.mHandle);
	    return P2PSetOption(option, value, this.mHandle);
	  }

	  public int portStatus(int port)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "portStatus:" + this.mHandle);
	    return PortStatus(port, this.mHandle);
	  }

	  public int query(String deviceId)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "query:" + this.mHandle);
	    return Query(deviceId, this.mHandle);
	  }

	  public int queryRate(int port, DHProxyRateParam rateParam)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "queryRate:" + this.mHandle);
	    return QueryRate(port, rateParam, this.mHandle);
	  }

	  /**
	   * remoteInfo, like rateParam in queryRate, is handed to native code as is; nothing here
	   * reads it afterwards.
	   */
	  public int queryRemoteInfo(int port, DHProxyRemotePortInfo remoteInfo)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "queryRemoteInfo:" + this.mHandle);
	    return QueryRemoteInfo(port, remoteInfo, this.mHandle);
	  }

	  /**
	   * Without a successful init the notifier is never passed to native code and -1 comes back.
	   */
	  public int regP2PTraversalInfoHandler(DHProxyEventNotifier notifier)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "regP2PTraversalInfoHandler:" + this.mHandle);
	    return RegP2PTraversalInfoHandler(notifier, this.mHandle);
	  }

	  public int setLogLevel(int level)
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "setLogLevel:" + this.mHandle);
	    return SetLogLevel(level, this.mHandle);
	  }

	  public int status()
	  {
	    if ((this.mHandle == 0L) || (this.mHandle == -1L))
	      return -1;
	    Log.d("proxy_log", "status:" + this.mHandle);
	    return Status(this.mHandle);
	  }

	/**
	 * Runs once when the class is initialized, before any native method can be called. If the
	 * library can't be found, loadLibrary throws UnsatisfiedLinkError and the class can't be used.
	 */
	static
	{
			System.loadLibrary("ToUProxy");
	}

	/**
	 * Starts at -1, the "not initialized" value. Every guard treats 0 the same way.
	 */
	private long mHandle = -1L;
}
