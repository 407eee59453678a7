/*
 * Converts strings to and from UTF-8 bytes; encoding refuses null with a CPException, while
 * decoding returns null for null.
 */
package com.sf.framework.cacheproxy.utils;

import com.sf.framework.cacheproxy.CPException;

import java.nio.charset.Charset;

/**
 * key编码
 * 
 *
 */
public class Encoder {
	/** UTF-8编码器 */
	private final static Charset UTF8 = Charset.forName("UTF-8");

	private Encoder() {
	}

	/**
	 * key编码
	 * 
	 * @param str
	 * @return
	 */
	public final static byte[] encode(String str) {
		// Unlike decode, a null input fails at once here instead of passing null through.
		if (str == null)
			throw new CPException("value cannot be null");
		return str.getBytes(UTF8);
	}

	/**
	 * key解码
	 * 
	 * @param value
	 * @return
	 */
	public final static String decode(byte[] value) {
		if (value == null)
			return null;
		return new String(value, UTF8);
	}
}
