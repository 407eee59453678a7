/*
 * Exercises the cache in cluster mode against a server whose port comes from the redis.cluster
 * system property. One test writes and reads keys that belong to different masters through a
 * single connection. The other shortens the cluster monitor period and then points the config at a
 * closed port, and checks that the connection built earlier still serves commands after the
 * rebuild attempt.
 */
package com.sf.framework.cacheproxy;

import com.sf.framework.cacheproxy.redis.RedisConfig;
import com.sf.framework.cacheproxy.redis.RedisType;

import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * 集群模式
 */
public class ClusterCacheTest {

    @Test
    public void keysOnEveryMasterThroughOneConnection() {
        ICache cache = RedisConfig.buildConfig().setType(RedisType.CLUSTER)
                .setServers("127.0.0.1:" + System.getProperty("redis.cluster")).build();
        // A cluster configuration must report exactly one shard, even though the keys below live
        // on different masters.
        assertEquals(1, cache.getShardCount());
        // 槽位15069、2750、6815，分别在三个master上
        String[] keys = {"cl:a", "cl:b", "cl:c"};
        for (String k : keys) {
            cache.setString(k, "v:" + k);
        }
        for (String k : keys) {
            assertEquals("v:" + k, cache.getString(k));
        }
        cache.shutdown();
    }

    @Test
    public void connectionStaysWhenRebuildFails() throws Exception {
        RedisConfig config = RedisConfig.buildConfig().setType(RedisType.CLUSTER)
                .setServers("127.0.0.1:" + System.getProperty("redis.cluster"));
        config.setClusterMonitorPeriod(1);
        ICache cache = config.build();
        // 地址变为无法连接的端口：重建失败，原连接仍可用
        try (ServerSocket socket = new ServerSocket(0)) {
            config.setServers("127.0.0.1:" + socket.getLocalPort());
        }
        // Waits 1.5 s so the monitor, set to period 1 above, has had a chance to run against the
        // unreachable address before the commands below.
        Thread.sleep(1500);
        cache.setString("cl:a", "v");
        assertEquals("v", cache.getString("cl:a"));
        cache.shutdown();
    }
}
