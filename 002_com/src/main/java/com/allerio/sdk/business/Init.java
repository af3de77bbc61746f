/*
 * Loads and checks the SDK's static configuration, and offers helpers for writing the client key
 * and reading local addresses. initConfig must call PropertiesService.initProperties first,
 * because the checks after it read the PropertiesValue fields that call fills in. A client IP
 * found in checkIp's fixed list is cleared to null. A blank system code or client key stops
 * startup with a RuntimeException that wraps an SDKException.
 */
package com.allerio.sdk.business;

import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesInit;
import com.allerio.sdk.properties.PropertiesService;
import com.allerio.sdk.properties.PropertiesValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 功能: 适配管理，初始化
 */
public class Init {
	public static int RECONNCOUNT = -1;
	public static Integer RECONNECT_TIME = 30 * 1000;
	static Logger logger = Logger.getLogger(Init.class);

	
	/*********
	 * 过期方法
	 */
	@Deprecated
	protected static void initConfig() {
		PropertiesService.initProperties();
		if (!StringUtils.isBlank(PropertiesValue.clientIp) && checkIp(PropertiesValue.clientIp)) {
			PropertiesValue.clientIp = null;
		}
		// sysCode is checked before clientKey, so when both are blank the error names the missing
		// sysCode.
		if (StringUtils.isBlank(PropertiesValue.sysCode)) {
			throw new RuntimeException(new SDKException(SDKCode.PROPERTIES_SYSCODE_MISSING));
		}
		if (StringUtils.isBlank(PropertiesValue.clientKey)) {
			throw new RuntimeException(new SDKException(SDKCode.PROPERTIES_KEY_MISSING));
		}
	}

	private static void putKeyValue(String key) throws SDKException {
		Properties props = new Properties();
		OutputStream out = null;
		try {
			// The second argument true opens the file in append mode, so each call adds another
			// stored block instead of rewriting the file.
			out = new FileOutputStream(new File(System.getProperty("user.dir") + "/SDKConfig.properties"), true);
			props.setProperty(PropertiesInit.clientKey, key);
			props.store(out, "");
		} catch (IOException e) {
			// The original IOException is not attached, so only the SDK code reaches the caller.
			throw new SDKException(SDKCode.PROPERTIES_IO_ERROR);
		} finally {
			// Errors from close are ignored so they cannot replace the SDKException or a normal
			// return.
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	@SuppressWarnings("unused")
	private static String getLocalHost() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	@SuppressWarnings("unused")
	private static List<String> getIp() {
		List<String> ips = new ArrayList<String>();
		try {
			Enumeration<?> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) interfaces.nextElement();

				Enumeration<?> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress nextElement = (InetAddress) addresses.nextElement();
					if (nextElement instanceof Inet4Address) {
						String hostAddress = nextElement.getHostAddress();
						if (!"127.0.0.1".equals(hostAddress)) {
							ips.add(hostAddress);

						}
					}
				}
			}
		} catch (Exception e) {
			// A failure during enumeration still returns the addresses collected before it.
			e.printStackTrace();
		}
		return ips;
	}

	private static boolean checkIp(String ip) {
		List<String> illegalIp = new ArrayList<String>();
		illegalIp.add("127.0.0.1");
		illegalIp.add("0.0.0.0");
		illegalIp.add("1.1.1.1");
		illegalIp.add("localhost");
		// The match is exact and case-sensitive, so "LOCALHOST" is not matched.
		return illegalIp.contains(ip);
	}

}
