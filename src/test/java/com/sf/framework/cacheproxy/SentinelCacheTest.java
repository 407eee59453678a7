/*
 * Tests sentinel mode, where each master named to the sentinel becomes one shard. Ports come from
 * system properties. Direct standalone connections to each master show where keys actually land.
 * The tests cover default spreading over masters, a custom SentinelShard that routes keys by
 * prefix, and multi-key commands whose keys sit on different masters. They also cover skipping an
 * unreachable sentinel and the "*" setting, which follows masters added to or removed from the
 * sentinel while the cache runs.
 */
package com.sf.framework.cacheproxy;

import com.sf.framework.cacheproxy.redis.RedisConfig;
import com.sf.framework.cacheproxy.redis.RedisNode;
import com.sf.framework.cacheproxy.redis.RedisType;
import com.sf.framework.cacheproxy.shard.SentinelShard;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.sentinel.api.sync.RedisSentinelCommands;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * 哨兵模式：按master分片
 */
public class SentinelCacheTest {
    /**
     * Integer.getInteger returns null when the property is absent, and unboxing that null into an
     * int throws, so the class cannot initialise without redis.sentinel.
     */
    private static final int SENTINEL = Integer.getInteger("redis.sentinel");
    /**
     * Comma-separated ports; index 0 is used as master m1 and index 1 as m2 throughout.
     */
    private static final String[] MASTERS = System.getProperty("redis.masters").split(",");

    private static RedisConfig sentinelConfig(String masters) {
        // No type is set here; a non-empty masters value switches the config to SENTINEL, as
        // UtilsTest checks.
        return RedisConfig.buildConfig().setServers("127.0.0.1:" + SENTINEL).setMasters(masters);
    }

    /** 直连一个master，查看key落在哪里 */
    private static ICache direct(String port) {
        return RedisConfig.buildConfig().setType(RedisType.REDIS).setServers("127.0.0.1:" + port).build();
    }

    @Test
    public void keysSpreadOverNamedMasters() {
        ICache cache = sentinelConfig("m1,m2").build();
        ICache m1 = direct(MASTERS[0]), m2 = direct(MASTERS[1]);
        assertEquals(2, cache.getShardCount());
        int on1 = 0, on2 = 0;
        for (int i = 0; i < 100; i++) {
            String k = "spread:" + i;
            cache.setString(k, "v" + i);
            assertEquals("v" + i, cache.getString(k));
            on1 += m1.exists(k) ? 1 : 0;
            on2 += m2.exists(k) ? 1 : 0;
        }
        // Every key must exist on exactly one master, and neither master may be left with none of
        // the 100 keys.
        assertEquals(100, on1 + on2);
        assertTrue(on1 > 0 && on2 > 0);
        cache.shutdown();
        m1.shutdown();
        m2.shutdown();
    }

    /** "src"开头的key放在m1，其余放在m2 */
    private static ICache byPrefix() {
        RedisConfig config = sentinelConfig("m1,m2");
        // get is overridden to choose by prefix; nodeList is inherited from SentinelShard, and a
        // node is matched when its key() equals the master name, with null when none matches.
        config.setSentinelShard(new SentinelShard<RedisNode>() {
            @Override
            public RedisNode get(String key) {
                String master = key.startsWith("src") ? "m1" : "m2";
                return nodeList.stream().filter(n -> n.key().equals(master)).findFirst().orElse(null);
            }
        });
        return config.build();
    }

    @Test
    public void givenShardPicksMasterAndRpoplpushCrossesMasters() {
        ICache cache = byPrefix();
        ICache m1 = direct(MASTERS[0]), m2 = direct(MASTERS[1]);
        cache.remove("src:list");
        cache.remove("dst:list");
        // Both elements go to m1 because of the src prefix, and m2 gets no copy.
        cache.push("src:list", "a", "b");
        assertEquals(2, m1.llen("src:list"));
        assertFalse(m2.exists("src:list"));

        // b is popped from the tail of src:list on m1 and pushed onto dst:list on m2, so one
        // command moves data across masters.
        assertEquals("b", cache.rpoplpush("src:list", "dst:list"));
        assertEquals(Collections.singletonList("a"), m1.members("src:list"));
        assertEquals(Collections.singletonList("b"), m2.members("dst:list"));
        // Popping from a missing source returns null and leaves the destination at one element.
        assertNull(cache.rpoplpush("dst:none", "src:list"));
        assertEquals(1, m1.llen("src:list"));
        cache.shutdown();
        m1.shutdown();
        m2.shutdown();
    }

    @Test
    public void commandsOverKeysOnDifferentMasters() {
        ICache cache = byPrefix();
        ICache m1 = direct(MASTERS[0]), m2 = direct(MASTERS[1]);
        cache.remove(Arrays.asList("src:k", "dst:k", "src:k2", "dst:k2", "src:s", "dst:s", "src:z", "dst:z"));
        // Written with TTL 100 on m1; the ttl check after the rename shows that the expiry moved
        // to m2 with the value.
        cache.setString("src:k", "v", 100);
        assertTrue(cache.rename("src:k", "dst:k"));
        assertFalse(m1.exists("src:k"));
        assertEquals("v", m2.getString("dst:k"));
        assertTrue(cache.ttl("dst:k") > 0);
        cache.setString("src:k2", "w");
        // renamenx is refused because dst:k already exists on m2, and it succeeds for the free
        // dst:k2.
        assertFalse(cache.renamenx("src:k2", "dst:k"));
        assertTrue(cache.renamenx("src:k2", "dst:k2"));
        assertEquals("w", cache.getString("dst:k2"));

        cache.sadd("src:s", "1", "2");
        cache.sadd("dst:s", "2", "3");
        // smove returns 1 when the member moved and 0 when the source did not hold it.
        assertEquals(1, cache.smove("src:s", "dst:s", "1"));
        assertEquals(0, cache.smove("src:s", "dst:s", "9"));
        assertEquals(Collections.singleton("2"), m1.smembers("src:s"));
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), m2.smembers("dst:s"));
        assertEquals(Collections.singleton("2"), cache.sinter("src:s", "dst:s"));
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), cache.sdiff("dst:s", "src:s"));
        // The union of {2} on m1 and {1,2,3} on m2 is stored on m1 as three members; sdiffstore
        // then overwrites src:u with {1,3}.
        assertEquals(3, cache.sunionstore("src:u", "src:s", "dst:s"));
        assertEquals(3, m1.scard("src:u"));
        assertEquals(2, cache.sdiffstore("src:u", "dst:s", "src:s"));
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), cache.smembers("src:u"));

        cache.zadd("src:z", "a", 1);
        cache.zadd("dst:z", "a", 2);
        cache.zadd("dst:z", "b", 3);
        // Weights apply to the source keys in order: a scores 1*1 + 2*2 = 5, and b, present only
        // in dst:z, scores 3*2 = 6; the result is stored on m1.
        assertEquals(2, cache.zunionstore("src:u", new int[] {1, 2}, "src:z", "dst:z"));
        assertEquals(5.0, cache.zscore("src:u", "a"), 0);
        assertEquals(6.0, cache.zscore("src:u", "b"), 0);
        // Only a is in both sets, with 1 + 2 = 3, and the result is stored on m2 because of the
        // dst prefix.
        assertEquals(1, cache.zinterstore("dst:u", new int[] {1, 1}, "src:z", "dst:z"));
        assertEquals(Collections.singletonMap("a", 3.0), m2.zrangeWithScores("dst:u", 0, -1));
        cache.shutdown();
        m1.shutdown();
        m2.shutdown();
    }

    @Test
    public void downSentinelIsSkipped() throws Exception {
        String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "127.0.0.1:" + socket.getLocalPort();
        }
        // The dead sentinel is listed first, so the build has to move on to the next address; with
        // "*", every master known to the sentinel becomes a shard, two here.
        ICache cache = RedisConfig.buildConfig().setServers(closed + ",127.0.0.1:" + SENTINEL).setMasters("*").build();
        assertEquals(2, cache.getShardCount());
        cache.setString("star:down", "v");
        assertEquals("v", cache.getString("star:down"));
        cache.shutdown();
    }

    @Test(timeout = 60000)
    public void allMastersFollowTheSentinel() throws Exception {
        RedisConfig config = sentinelConfig("*");
        // A short shard monitor period lets added or removed masters show up quickly; the 60 s
        // timeout ends the test if the shard count never changes.
        config.setShardMonitorPeriod(1);
        ICache cache = config.build();
        assertEquals(2, cache.getShardCount());
        RedisClient client = RedisClient.create(RedisURI.create("127.0.0.1", SENTINEL));
        RedisSentinelCommands<String, String> sentinel = client.connectSentinel().sync();
        try {
            // Registers a third master on the sentinel with quorum 1; the cache must grow to three
            // shards without being rebuilt.
            sentinel.monitor("m3", "127.0.0.1", Integer.getInteger("redis.extraMaster"), 1);
            awaitShards(cache, 3);
            cache.setString("star:k", "v");
            assertEquals("v", cache.getString("star:k"));
        } finally {
            // Removing m3 in finally restores the sentinel even when an assertion fails, after
            // which the cache must shrink back to two shards.
            sentinel.remove("m3");
            client.shutdown();
        }
        awaitShards(cache, 2);
        cache.shutdown();
    }

    private static void awaitShards(ICache cache, int count) throws InterruptedException {
        // Polls every 200 ms with no bound of its own; only the test timeout stops it.
        while (cache.getShardCount() != count) {
            Thread.sleep(200);
        }
    }
}
