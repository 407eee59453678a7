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
	 * @param value
	 * @return
	 */
	public static Long getLong(Long value) {
		// Null becomes -1, the same as a real -1 reply.
		return value == null ? -1 : value;
	}

	/**
	 * 转换，如果返回NULL
	 * 
	 * @param value
	 * @return
	 */
	public static int get(Long value) throws Exception {
		// intValue wraps values outside the int range.
		return value == null ? -1 : value.intValue();
	}
}
