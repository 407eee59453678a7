/*
 * Checks that large reads are published as JMX gauges. A MonitorConfig named "big" gets a 10-byte
 * threshold for hgetAll, hmget and zrange. Reads that return fewer bytes leave the gauges without
 * a value. Reads of exactly 10 bytes publish the byte count and a key_bytes string. A second
 * MonitorConfig with the same name must be refused.
 */
package com.sf.framework.cacheproxy;

import com.sf.framework.cacheproxy.redis.MonitorConfig;
import com.sf.framework.cacheproxy.redis.RedisCache;
import com.sf.framework.cacheproxy.redis.RedisConfig;
import com.sf.framework.cacheproxy.redis.RedisType;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * 大数据量读取监控
 */
public class MonitorTest {

    private static Object gauge(String name) throws Exception {
        // Domain "metrics" with the name RedisCache's class name + ".big." + gauge name; the "big"
        // part matches the MonitorConfig name below.
        ObjectName objectName = new ObjectName("metrics", "name", RedisCache.class.getName() + ".big." + name);
        return ManagementFactory.getPlatformMBeanServer().getAttribute(objectName, "Value");
    }

    @Test
    public void readsAtThresholdArePublished() throws Exception {
        MonitorConfig monitor = new MonitorConfig("big");
        monitor.setHgetAllBytes(10L);
        monitor.setHmgetBytes(10L);
        monitor.setZrangeBytes(10L);
        RedisConfig config = RedisConfig.buildConfig().setType(RedisType.REDIS).setServers(StandaloneCacheTest.SERVER);
        config.setMonitorConfig(monitor);
        ICache cache = config.build();
        String small = "mon:small", h = "mon:h", z = "mon:z";
        cache.remove(java.util.Arrays.asList(small, h, z));

        // The single 9-byte value stays under the 10-byte threshold, so neither hash gauge has a
        // value yet.
        cache.hset(small, "a", "123456789");
        cache.hgetAll(small);
        cache.hmget(small, "a");
        assertNull(gauge("hgetAll"));
        assertNull(gauge("hmget"));

        // Two 5-byte values make 10 bytes, exactly the threshold, so both hash reads below count
        // as large.
        cache.hset(h, "a", "12345");
        cache.hset(h, "b", "67890");
        cache.hgetAll(h);
        cache.hmget(h, "a", "b");
        // Members "123456" and "7890" also add up to 6 + 4 = 10 bytes for the zrange check.
        cache.zadd(z, "123456", 1);
        cache.zadd(z, "7890", 2);
        cache.zrange(z, 0, -1);
        assertEquals(10L, gauge("hgetAll"));
        // The key gauge joins key and size with an underscore, here mon:h and 10.
        assertEquals("mon:h_10", gauge("hgetAllKey"));
        assertEquals(10L, gauge("hmget"));
        assertEquals("mon:h_10", gauge("hmgetKey"));
        assertEquals(10L, gauge("zrangeBytes"));
        assertEquals("mon:z_10", gauge("zrangeKey"));
        cache.shutdown();

        // The name stays taken after the cache that used it was shut down, so the second
        // construction must throw CPException.
        try {
            new MonitorConfig("big");
            fail("same name twice");
        } catch (CPException expected) {
        }
    }
}
