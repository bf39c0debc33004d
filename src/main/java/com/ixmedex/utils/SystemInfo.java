/*
 * Detects the operating system and the running Java version on first request and caches both in
 * static fields.
 */
package com.ixmedex.utils;

public class SystemInfo {
	private static String osName;
	private static JavaVersion javaVersion;
	/**
	 * -1 marks the platform as not yet detected, which is why getPlatform tests for a negative
	 * value.
	 */
	private static byte PLATFORM = -1;
	
	public static final byte SOLARIS = 0x01;
	public static final byte LINUX = 0x02;
	public static final byte MAC = 0x03;
	public static final byte WINDOWS = 0x04;
	
	private static void initPlatform() {
		if(SystemInfo.osName == null)
			SystemInfo.osName = System.getProperty("os.name").toLowerCase();
		
		// The name is matched in this order, and anything not matching windows, mac or solaris is
		// reported as LINUX.
		if(SystemInfo.osName.indexOf("windows") > -1)
			PLATFORM = WINDOWS;
		else if(SystemInfo.osName.indexOf("mac") > -1)
			PLATFORM = MAC;
		else if(SystemInfo.osName.indexOf("solaris") > -1)
			PLATFORM = SOLARIS;
		else
			PLATFORM = LINUX;
	}
	
	public static byte getPlatform() {
		if(PLATFORM < 0)
			initPlatform();

		return PLATFORM;
	}	
	
	public static JavaVersion getJavaVersion() {
		if(javaVersion == null) {
			// If the "java.version" property is missing, the result stays null and detection is
			// retried on the next call.
			String version = System.getProperty("java.version");
			if(version != null)
				javaVersion = new JavaVersion(version);
		}
		
		return javaVersion;
	}
}
