/*
 * Checks configuration and helper rules: password trimming, where a blank value or "null" becomes
 * no password; the switch of type by setMasters; extraction of the master name from node keys; and
 * null handling in DataTypeUtil and Encoder.
 */
package com.sf.framework.cacheproxy;

import com.sf.framework.cacheproxy.redis.RedisConfig;
import com.sf.framework.cacheproxy.redis.RedisType;
import com.sf.framework.cacheproxy.utils.DataTypeUtil;
import com.sf.framework.cacheproxy.utils.Encoder;
import com.sf.framework.cacheproxy.utils.SentinelUtils;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * 配置与工具类的规则
 */
public class UtilsTest {

    @Test
    public void configPasswordAndMasters() {
        RedisConfig config = RedisConfig.buildConfig();
        // " null " trims to "null" and, like a blank string, counts as no password; other values
        // are trimmed.
        assertNull(config.setPassword(" null ").getPassword());
        assertNull(config.setPassword("   ").getPassword());
        assertEquals("secret", config.setPassword(" secret ").getPassword());
        // An empty masters value keeps REDIS, while a name switches the type to SENTINEL.
        assertEquals(RedisType.REDIS, config.setType(RedisType.REDIS).setMasters("").getType());
        assertEquals(RedisType.SENTINEL, config.setMasters("m1").getType());
    }

    @Test
    public void masterNameDropsAddress() {
        // The master name is the part before "~"; a string without "~" is returned as is.
        assertEquals("m1", SentinelUtils.getMaster("m1~127.0.0.1~6379"));
        assertEquals("m1", SentinelUtils.getMaster("m1"));
    }

    @Test
    public void nullValues() throws Exception {
        // Both getters map null to -1; decode(null) gives null, while encode(null) must throw
        // CPException.
        assertEquals(-1L, (long) DataTypeUtil.getLong(null));
        assertEquals(-1, DataTypeUtil.get(null));
        assertNull(Encoder.decode(null));
        try {
            Encoder.encode(null);
            fail("null encoded");
        } catch (CPException expected) {
        }
    }
}
