/*
 * Turns comma-separated host:port lists into lettuce HostAndPort objects and resolves host names
 * to IP address strings, logging lookup failures instead of throwing them.
 */
package com.sf.framework.cacheproxy.utils;

import io.lettuce.core.internal.HostAndPort;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * redis工具类
 * 
 *
 */
public class Utils {

	private static Logger logger = LoggerFactory.getLogger(Utils.class);

	/**
	 * 将配置中的服务器列表转换成HostAndPort对象列表
	 * 
	 * @param servers 服务器列表
	 * @return
	 */
	public static List<HostAndPort> parseHostAndPort(String servers) {
		List<HostAndPort> list = new ArrayList<>();
		// Each comma-separated entry is parsed on its own, so "a:1,b:2" gives two entries in
		// order.
		for (String server : servers.split(",")) {
			list.add(HostAndPort.parse(server));
		}
		return list;
	}

	/**
	 * 根据主机名获取主机IP
	 * 
	 * @param hostName
	 * @return
	 */
	public static String getIPByName(String hostName) {
		try {
			InetAddress addr = InetAddress.getByName(hostName);
			String hostAddr = addr.getHostAddress();

			if (logger.isDebugEnabled()) {
				logger.debug("hostAddress:{}", hostAddr);
			}

			return hostAddr;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// A failed lookup returns an empty string, not null, so callers must test for it.
		return "";
	}
}
