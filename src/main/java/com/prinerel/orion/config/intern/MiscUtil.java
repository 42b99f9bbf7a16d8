/*
 * Treats the host as a development machine when the os.name property contains windows or mac, in
 * any letter case.
 */
package com.prinerel.orion.config.intern;

public class MiscUtil {

	/**
	 * 根据操作系统判断是否为开发机（windows或mac）
	 */
	public static boolean isDevelopMachine() {
		String osname = System.getProperty("os.name");
		return osname != null && (osname.toLowerCase().contains("windows") || osname.toLowerCase().contains("mac"));
	}
}
