/*
 * Lettuce codec for Redis connections that encodes keys as UTF-8 strings and passes values through
 * as raw byte arrays, so values are serialized before they reach the connection.
 */
package com.sf.framework.cacheproxy.serial;

import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;

import java.nio.ByteBuffer;

/**
 * Redis连接编解码器：key为UTF-8字符串，value为已编码的字节
 *
 */
public class CacheCodec implements RedisCodec<String, byte[]> {

	@Override
	public String decodeKey(ByteBuffer bytes) {
		return StringCodec.UTF8.decodeKey(bytes);
	}

	@Override
	public byte[] decodeValue(ByteBuffer bytes) {
		return ByteArrayCodec.INSTANCE.decodeValue(bytes);
	}

	@Override
	public ByteBuffer encodeKey(String key) {
		return StringCodec.UTF8.encodeKey(key);
	}

	@Override
	public ByteBuffer encodeValue(byte[] value) {
		return ByteArrayCodec.INSTANCE.encodeValue(value);
	}
}
