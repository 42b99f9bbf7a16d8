/*
 * Gives this machine's IP address as text, falling back to the loopback address when the local
 * host name can't be resolved.
 */
package com.prinerel.orion.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * <pre>
 * 网络工具
 * </pre>
 * 
 */
public class NetUtil {

	/**
	 * 获取本机IP地址
	 * @return IP地址文本，主机名无法解析时返回回环地址
	 */
	public static String getLocalHost() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
