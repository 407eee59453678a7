package com.sf.framework.cacheproxy.utils;

/**
 * 数据类型转换 主要转换Redis可能返回Null
 * 
 *
 */
public class DataTypeUtil {

	/**
	 * 转换，如果返回NULL
	 * 
	 * @param zrank
	 * @return
	 */
	public static Long getLong(Long zrank) {
		return zrank == null ? -1 : zrank;
	}

	/**
	 * 转换，如果返回NULL
	 * 
	 * @param zrank
	 * @return
	 */
	public static int get(Long zrank) throws Exception {
		return zrank == null ? -1 : zrank.intValue();
	}
}
