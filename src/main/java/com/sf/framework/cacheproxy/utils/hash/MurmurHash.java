/*
 * Computes 64-bit MurmurHash2 values through commons-codec for string or byte-array keys.
 */
package com.sf.framework.cacheproxy.utils.hash;

import org.apache.commons.codec.digest.MurmurHash2;

/**
 * 64位MurmurHash2算法
 *
 */
public class MurmurHash implements Hashing {

	@Override
	public long hash(String key) {
		return MurmurHash2.hash64(key);
	}

	@Override
	public long hash(byte[] key) {
		return MurmurHash2.hash64(key, key.length);
	}
}
