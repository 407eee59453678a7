package com.sf.framework.cacheproxy.utils.hash;

/**
 * hash算法
 * 
 *
 */
public interface Hashing {

	/**
	 * hash算法
	 * 
	 * @param key
	 * @return
	 */
	long hash(String key);

	/**
	 * hash算法
	 * 
	 * @param key
	 * @return
	 */
	long hash(byte[] key);

}
