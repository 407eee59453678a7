package com.sf.framework.cacheproxy.serial;

/**
 * 序列化接口
 * 
 *
 * @param <T>
 */
public interface ICacheSerialize<T> {

	/**
	 * 编码
	 * 
	 * @param value
	 * @return
	 */
	byte[] encode(T value);

	/**
	 * 解码
	 * 
	 * @param bytes
	 * @return
	 */
	T decode(byte[] bytes);
}
