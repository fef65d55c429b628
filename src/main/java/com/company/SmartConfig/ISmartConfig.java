/*
 * Declares three native Wi-Fi search and configuration calls and loads the jnismartconfig library
 * from the static initializer, so the natives are linked the first time the class is touched. A
 * failed load is only printed, and later native calls then fail.
 */
package com.company.SmartConfig;

public class ISmartConfig {
	public static native int StartSearchIPCWifi(String deviceSN,String deviceCode, String password);
	public static native int StopSearchIPCWifi();
	
	public static native int ConfigIPCWifi(String deviceSN, String deviceCode, String apName, int netype);
	
	public static void LoadLibrarys()
	{
		try
		{	
			String os = System.getProperty("os.name");
	        
	        // Every platform loads the same native library
	        if(os.contains("Window") || System.getProperty("java.vm.specification.vendor").contains("Android"))
			{
			}
	        
	        System.loadLibrary("jnismartconfig");
	        
		}
		catch(java.lang.UnsatisfiedLinkError ex)
		{
			ex.printStackTrace();
		}
	}
	    static {
	    	  LoadLibrarys();
	    }
}
