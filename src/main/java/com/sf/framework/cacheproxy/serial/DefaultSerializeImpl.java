/*
 * Converts cache values to bytes and back using JDK serialization through commons-lang3.
 */
package com.sf.framework.cacheproxy.serial;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

/**
 * 默认序列化实现，使用JDK序列化
 *
 */
public class DefaultSerializeImpl implements ICacheSerialize<Object> {

	@Override
	public byte[] encode(Object value) {
		return SerializationUtils.serialize((Serializable) value);
	}

	@Override
	public Object decode(byte[] bytes) {
		return SerializationUtils.deserialize(bytes);
	}
}
