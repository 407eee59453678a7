/*
 * Runs the cache API against one standalone server whose port comes from redis.standalone. One
 * shared cache is built before all tests and shut down after them. Each test gets its keys through
 * key(), which adds the "st:" prefix and deletes any leftover value, so results do not depend on
 * earlier runs. The tests walk through connection fallback and shutdown, object values and the
 * serializer, strings, counters, key expiry, lists, sorted sets, hashes, sets, server time, a
 * simple lock and the refusal of null arguments.
 */
package com.sf.framework.cacheproxy;

import com.sf.framework.cacheproxy.exception.KeyNotExistException;
import com.sf.framework.cacheproxy.redis.RedisConfig;
import com.sf.framework.cacheproxy.redis.RedisType;
import com.sf.framework.cacheproxy.serial.ICacheSerialize;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * 单机模式：连接和各类数据操作
 */
public class StandaloneCacheTest {
    /**
     * Package-private so that MonitorTest can reuse the same server address.
     */
    static final String SERVER = "127.0.0.1:" + System.getProperty("redis.standalone");
    private static ICache cache;

    @BeforeClass
    public static void connect() {
        cache = RedisConfig.buildConfig().setType(RedisType.REDIS).setServers(SERVER).build();
    }

    @AfterClass
    public static void close() {
        cache.shutdown();
    }

    /** 本测试的key，先删除旧值 */
    private static String key(String name) {
        String key = "st:" + name;
        // Deleting first makes each key start out missing, which several checks rely on: lpushx on
        // an empty list, counters starting at 0, and hgetAll on nohash.
        cache.remove(key);
        return key;
    }

    private static HashSet<String> set(String... members) {
        return new HashSet<>(Arrays.asList(members));
    }

    private static Map<String, Double> scores(Object... memberScores) {
        // Takes alternating member and score pairs, so scores("c", 3, "d", 4) gives {c=3.0,
        // d=4.0}; any Number is widened to double, and an odd count of arguments throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Double> map = new HashMap<>();
        for (int i = 0; i < memberScores.length; i += 2) {
            map.put((String) memberScores[i], ((Number) memberScores[i + 1]).doubleValue());
        }
        return map;
    }

    @Test
    public void connectsToFirstReachableServerAndShutsDown() throws Exception {
        String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "127.0.0.1:" + socket.getLocalPort();
        }
        // The closed address comes first; the build must skip it and connect to SERVER, still as a
        // single shard.
        ICache other = RedisConfig.buildConfig().setType(RedisType.REDIS).setServers(closed + "," + SERVER).build();
        assertEquals(1, other.getShardCount());
        // key("conn") removes and returns "st:conn" through the shared cache, so the literal below
        // names the same key.
        other.setString(key("conn"), "v");
        assertEquals("v", other.getString("st:conn"));
        other.shutdown();
        // After shutdown any command must fail with CPException rather than reconnect.
        try {
            other.getString("st:conn");
            fail("connection closed by shutdown");
        } catch (CPException expected) {
        }
        try {
            // With only the unreachable address there is nothing to fall back on, so build itself
            // must throw.
            RedisConfig.buildConfig().setType(RedisType.REDIS).setServers(closed).build();
            fail("no server reachable");
        } catch (CPException expected) {
        }
    }

    @Test
    public void objects() {
        String a = key("obj:a"), b = key("obj:b"), c = key("obj:c"), d = key("obj:d");
        ArrayList<String> list = new ArrayList<>(Arrays.asList("x", "y"));
        cache.set(a, list);
        assertEquals(list, cache.get(a));
        // set without a TTL still gives the key an expiry, of more than 86000 seconds as this
        // check shows.
        assertTrue(cache.ttl(a) > 86000);
        HashMap<String, Integer> map = new HashMap<>();
        map.put("one", 1);
        // getSet returns the old list and stores the map in its place.
        assertEquals(list, cache.getSet(a, map));
        assertEquals(map, cache.get(a));
        // setnx is refused on the existing key a and succeeds on the new key b with a 100 s TTL.
        assertFalse(cache.setnx(a, "z"));
        assertTrue(cache.setnx(b, "z", 100));
        assertTrue(cache.ttl(b) > 0 && cache.ttl(b) <= 100);

        Map<String, Object> kv = new HashMap<>();
        kv.put(b, 1);
        kv.put(c, 2);
        // The check is per key, not all-or-nothing: b already exists, so it keeps "z" and its
        // earlier TTL of 100, while the missing c is set with TTL 50.
        cache.msetnx(kv, 50);
        assertEquals("z", cache.get(b));
        assertTrue(cache.ttl(b) > 50);
        assertTrue(cache.ttl(c) > 0 && cache.ttl(c) <= 50);
        // TTL 0 means no expiry, so ttl reports -1 and the multi-get returns the map just written.
        cache.set(kv, 0);
        assertEquals(-1, cache.ttl(c));
        assertEquals(kv, cache.get(Arrays.asList(b, c)));
        cache.set(d, "v", 0);
        assertEquals(-1, cache.ttl(d));

        // Empty maps and lists are accepted as no-ops, and the empty multi-get gives an empty
        // result.
        cache.set(Collections.<String, Object>emptyMap());
        assertTrue(cache.get(Collections.<String>emptyList()).isEmpty());
        cache.remove(Collections.<String>emptyList());
        cache.remove(Arrays.asList(b, c));
        assertFalse(cache.exists(b) || cache.exists(c));
        try {
            // A plain Object cannot go through the default serializer, and the failure must
            // surface as CPException.
            cache.set(a, new Object());
            fail("not serializable");
        } catch (CPException expected) {
        }
    }

    @Test
    public void configuredSerializerReplacesDefault() {
        ICache plain = RedisConfig.buildConfig().setType(RedisType.REDIS).setServers(SERVER).build();
        RedisConfig config = RedisConfig.buildConfig().setType(RedisType.REDIS).setServers(SERVER);
        // The custom serializer writes toString() as UTF-8 and decodes back to a String, so the
        // Integer 42 reads back as "42" from custom.get and from a plain getString.
        config.setSerialize(new ICacheSerialize<Object>() {
            public byte[] encode(Object value) {
                return value.toString().getBytes(StandardCharsets.UTF_8);
            }

            public Object decode(byte[] bytes) {
                return new String(bytes, StandardCharsets.UTF_8);
            }
        });
        ICache custom = config.build();
        String k = key("serial");
        custom.set(k, 42);
        assertEquals("42", plain.getString(k));
        assertEquals("42", custom.get(k));
        custom.shutdown();
        plain.shutdown();
    }

    @Test
    public void stringsAndBytes() {
        String s = key("str"), b = key("bytes"), p = key("pbytes");
        // é takes two bytes in UTF-8, so the five characters measure 6 bytes, and appending "abc"
        // gives 9.
        cache.setString(s, "héllo");
        assertEquals("héllo", cache.getString(s));
        assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), cache.getByte(s));
        assertEquals(6, cache.strlen(s));
        assertEquals(9, cache.append(s, "abc"));
        assertEquals("hélloabc", cache.getString(s));
        // Bytes 0 and 0xff check that binary values survive the round trip unchanged.
        byte[] bytes = {0, (byte) 0xff, 7};
        assertEquals("OK", cache.setex(b, 100, bytes));
        assertArrayEquals(bytes, cache.getByte(b));
        // psetex takes milliseconds, so 100000 is 100 s, and pttl must fall inside that window.
        assertEquals("OK", cache.psetex(p, 100000, bytes));
        assertTrue(cache.pttl(p) > 90000 && cache.pttl(p) <= 100000);
    }

    @Test
    public void counters() {
        String n = key("num"), c = key("counter");
        // A missing key counts as 0: 0 + 5 = 5, then 5 - 2 = 3, then 3 + 0.5 = 3.5.
        assertEquals(5, cache.incrBy(n, 5));
        assertEquals(3, cache.decrBy(n, 2));
        assertEquals(3.5, cache.incrbyfloat(n, 0.5), 1e-9);
        // A missing counter reads as 0; incCounter without a TTL leaves no expiry (-1), and the
        // overload with 100 adds one.
        assertEquals(0, cache.getCounter(c));
        assertEquals(1, cache.incCounter(c));
        assertEquals(-1, cache.ttl(c));
        assertEquals(2, cache.incCounter(c, 100));
        assertTrue(cache.ttl(c) > 0);
        assertEquals(1, cache.decCounter(c));
        // Starting from 1, decCounter(c, 100) brings the counter to 0, which getCounter confirms.
        assertEquals(0, cache.decCounter(c, 100));
        assertEquals(0, cache.getCounter(c));
    }

    @Test
    public void keys() {
        String k = key("k1"), n = key("k2"), m = key("k3");
        cache.setString(k, "v", 0);
        assertTrue(cache.exists(k));
        assertEquals(-1, cache.ttl(k));
        // setTtl with 0 leaves the key without an expiry.
        cache.setTtl(k, 0);
        assertEquals(-1, cache.ttl(k));
        cache.setTtl(k, 100);
        assertTrue(cache.ttl(k) > 0 && cache.ttl(k) <= 100);
        // The long overload works in milliseconds, as the pttl bound of 5000 shows, while the int
        // overload above works in seconds.
        cache.setTtl(k, 5000L);
        assertTrue(cache.pttl(k) > 0 && cache.pttl(k) <= 5000);
        // expireat takes epoch seconds and pexpireat epoch milliseconds; both give a TTL far above
        // the earlier 5 s.
        cache.expireat(k, System.currentTimeMillis() / 1000 + 1000);
        assertTrue(cache.ttl(k) > 900);
        cache.pexpireat(k, System.currentTimeMillis() + 2000000);
        assertTrue(cache.pttl(k) > 1900000);
        assertEquals("string", cache.type(k));

        // The value moves from k to n; renamenx then refuses because m exists and moves n back to
        // k, so k again holds "v".
        assertTrue(cache.rename(k, n));
        assertFalse(cache.exists(k));
        cache.setString(m, "w");
        assertFalse(cache.renamenx(n, m));
        assertTrue(cache.renamenx(n, k));
        assertEquals("v", cache.getString(k));
        cache.remove(k);
        assertFalse(cache.exists(k));
        // A missing key has ttl -2, unlike -1 for a key with no expiry.
        assertEquals(-2, cache.ttl(k));
    }

    @Test
    public void lists() {
        String l = key("list"), d = key("list2");
        // push appends a and b at the tail, and lpush puts y and then x at the head, giving x, y,
        // a, b.
        cache.push(l, "a", "b");
        assertEquals(4, cache.lpush(l, "y", "x"));
        assertEquals(5, cache.rpushx(l, "c"));
        assertEquals(6, cache.lpushx(l, "w"));
        // lpushx on the missing list d does nothing and returns 0.
        assertEquals(0, cache.lpushx(d, "z"));
        // With w, x, y, a, b, c, pop takes w from the head, rpop takes c from the tail, and
        // rpoplpush moves b into d, leaving x, y, a.
        assertEquals("w", cache.pop(l));
        assertEquals("c", cache.rpop(l));
        assertEquals("b", cache.rpoplpush(l, d));
        assertEquals(3, cache.llen(l));
        assertEquals(Arrays.asList("x", "y", "a"), cache.members(l));
        assertEquals("y", cache.lindex(l, 1));
        // y is inserted before a, giving x, y, y, a; lrem with count 0 removes both y, and lset
        // turns x, a into x, z.
        assertEquals(4, cache.linsert(l, true, "a", "y"));
        assertEquals(2, cache.lrem(l, 0, "y"));
        assertEquals("OK", cache.lset(l, 1, "z"));
        // Gives x, z, q, r with a TTL; ltrim 1..2 keeps z and q.
        cache.push(l, 100, "q", "r");
        assertTrue(cache.ttl(l) > 0);
        assertEquals("OK", cache.ltrim(l, 1, 2));
        assertEquals(Arrays.asList("z", "q"), cache.lrange(l, 0, -1));
        assertEquals(Collections.singletonList("b"), cache.members(d));
    }

    @Test
    public void sortedSets() {
        String z = key("z"), y = key("z2"), u = key("zu");
        // After these adds and zincrby the order is b=2, c=3, d=4, a=5, which every range below
        // uses.
        cache.zadd(z, "a", 1);
        cache.zadd(z, "b", 2, 100);
        assertTrue(cache.ttl(z) > 0);
        cache.zadd(z, scores("c", 3, "d", 4));
        assertEquals(4, cache.zcard(z));
        assertEquals(5.0, cache.zincrby(z, 4, "a"), 0);
        assertEquals(set("b", "c"), cache.zrange(z, 0, 1));
        assertEquals(set("c", "d"), cache.zrangeByScore(z, 3, 4));
        // The last argument limits the count: 1 returns only the lowest, b, while 0 returns all
        // four members in the score range.
        assertEquals(set("b"), cache.zrangeByScore(z, 2, 5, 1));
        assertEquals(set("b", "c", "d", "a"), cache.zrangeByScore(z, 2, 5, 0));
        // Offset 1 and count 1 over c=3, d=4, a=5 skip c and return d.
        assertEquals(scores("d", 4), cache.zrangeByScoreWithScores(z, 3, 5, 1, 1));
        assertEquals(scores("b", 2, "c", 3), cache.zrangeWithScores(z, 0, 1));
        assertEquals(set("c", "d"), cache.zrevrangeByScore(z, 3, 4));
        assertEquals(0, cache.zrank(z, "b"));
        // A missing member ranks -1 instead of throwing.
        assertEquals(-1, cache.zrank(z, "none"));
        assertEquals(0, cache.zrevrank(z, "a"));
        assertEquals(scores("a", 5, "d", 4), cache.zrevrange(z, 0, 1));
        // 按名次或分数排序
        assertEquals(Arrays.asList("b", "c", "d", "a"), new ArrayList<>(cache.zrange(z, 0, -1)));
        assertEquals(Arrays.asList("d", "c"), new ArrayList<>(cache.zrevrangeByScore(z, 3, 4)));
        assertEquals(Arrays.asList("b", "c", "d", "a"), new ArrayList<>(cache.zrangeWithScores(z, 0, -1).keySet()));
        assertEquals(Arrays.asList("b", "c", "d", "a"),
                new ArrayList<>(cache.zrangeByScoreWithScores(z, 0, 9, 0, 9).keySet()));
        assertEquals(Arrays.asList("a", "d", "c", "b"), new ArrayList<>(cache.zrevrange(z, 0, -1).keySet()));
        assertEquals(2, cache.zcount(z, 3, 4));
        assertEquals(3.0, cache.zscore(z, "c"), 0);
        try {
            // zscore on a missing member throws CPException whose cause is KeyNotExistException.
            cache.zscore(z, "none");
            fail("missing member");
        } catch (CPException e) {
            assertTrue(e.getCause() instanceof KeyNotExistException);
        }

        cache.zadd(y, scores("a", 1, "x", 1));
        // Weights 1 and 2 over z and y give five members, with a = 5*1 + 1*2 = 7; the zinterstore
        // below keeps only a, with 5 + 1 = 6.
        assertEquals(5, cache.zunionstore(u, new int[] {1, 2}, z, y));
        assertEquals(7.0, cache.zscore(u, "a"), 0);
        assertEquals(1, cache.zinterstore(u, new int[] {1, 1}, z, y));
        assertEquals(6.0, cache.zscore(u, "a"), 0);

        cache.zrem(z, "b");
        cache.zrem(z, "c", "d");
        assertEquals(set("a"), cache.zrange(z, 0, -1));
        cache.zadd(z, scores("c", 3, "d", 4));
        // c scores 3 and is removed by score; the lowest rank is then d at 4, since a has 5, so
        // only a remains.
        assertEquals(1, cache.zremrangeByScore(z, 3, 3));
        assertEquals(1, cache.zremrangeByRank(z, 0, 0));
        assertEquals(set("a"), cache.zrange(z, 0, -1));
    }

    @Test
    public void hashes() {
        String h = key("h");
        cache.hset(h, "f1", "v1");
        // The TTL from this hset applies to the whole hash key, not only to field f2.
        cache.hset(h, "f2", "v2", 100);
        assertTrue(cache.ttl(h) > 0 && cache.ttl(h) <= 100);
        assertEquals(1, cache.hsetnx(h, "f3", "v3"));
        // hsetnx returns 0 for an existing field and leaves v3 in place.
        assertEquals(0, cache.hsetnx(h, "f3", "x"));
        Map<String, String> more = new HashMap<>();
        more.put("f4", "v4");
        more.put("f5", "v5");
        assertEquals("OK", cache.hmset(h, more));
        assertEquals(5, cache.hlen(h));
        assertEquals("v3", cache.hget(h, "f3"));
        assertEquals(Arrays.asList("v1", "v5"), cache.hmget(h, "f1", "f5"));
        // hmget keeps argument order and returns null for a missing field.
        assertEquals(Arrays.asList("v1", null), cache.hmget(h, "f1", "none"));
        assertEquals(set("f1", "f2", "f3", "f4", "f5"), cache.hkeys(h));
        assertEquals(set("v1", "v2", "v3", "v4", "v5"), new HashSet<>(cache.hvals(h)));
        cache.hdel(h, "f5");
        // hexists reports 0 or 1 as an int rather than a boolean.
        assertEquals(0, cache.hexists(h, "f5"));
        assertEquals(1, cache.hexists(h, "f4"));
        Map<String, String> all = cache.hgetAll(h);
        assertEquals(4, all.size());
        assertEquals("v4", all.get("f4"));
        assertEquals(7, cache.hincrBy(h, "n", 7));
        assertEquals(7.5, cache.hincrbyfloat(h, "n", 0.5), 1e-9);
        // hgetAll on a missing key returns null, not an empty map.
        assertNull(cache.hgetAll(key("nohash")));
    }

    @Test
    public void sets() {
        String a = key("sa"), b = key("sb"), d = key("sd");
        cache.sadd(a, "1", "2", "3");
        cache.sadd(b, "2", "3", "4");
        assertEquals(set("2", "3"), cache.sinter(a, b));
        assertEquals(set("1", "2", "3", "4"), cache.sunion(a, b));
        assertEquals(set("1"), cache.sdiff(a, b));
        // Each store overwrites d: the intersection {2,3} gives 2, the union gives 4, and the
        // difference {1} gives 1.
        assertEquals(2, cache.sinterstore(d, a, b));
        assertEquals(4, cache.sunionstore(d, a, b));
        assertEquals(1, cache.sdiffstore(d, a, b));
        // Moving 2 leaves a = {1,3} and d = {1,2}; after srem, a holds only 3, which spop then
        // takes.
        assertEquals(1, cache.smove(a, d, "2"));
        assertEquals(0, cache.smove(a, d, "9"));
        assertEquals(set("1", "2"), cache.smembers(d));
        assertTrue(cache.sismember(d, "2"));
        assertFalse(cache.sismember(a, "2"));
        cache.srem(a, "1");
        assertEquals(1, cache.scard(a));
        assertEquals("3", cache.spop(a));
        assertEquals(0, cache.scard(a));
        // b = {2,3,4}, so a positive count of 2 returns two members, all from that set.
        List<String> random = cache.srandmember(b, 2);
        assertEquals(2, random.size());
        assertTrue(set("2", "3", "4").containsAll(random));
    }

    @Test
    public void serverTime() {
        // time() is in milliseconds and must agree with the local clock within 5 s.
        assertTrue(Math.abs(cache.time() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void lock() {
        String l = key("lock");
        // The lock acts like setnx with a TTL: a second call fails while the key exists, and TTL 0
        // leaves no expiry.
        assertTrue(cache.getLock(l, 100));
        assertFalse(cache.getLock(l, 100));
        assertTrue(cache.ttl(l) > 0);
        cache.remove(l);
        assertTrue(cache.getLock(l, 0));
        assertEquals(-1, cache.ttl(l));
    }

    @Test
    public void nullArgumentsAreRefusedBeforeSending() {
        String k = key("nulls");
        // Each call passes null as a key, value, field or member; each must throw CPException, and
        // the later exists check shows none of them wrote k.
        List<Runnable> calls = Arrays.asList(
                () -> cache.set(null, "v"),
                () -> cache.set(k, null),
                () -> cache.hset(k, null, "v"),
                () -> cache.sadd(k, "a", null),
                () -> cache.getString(null));
        for (Runnable call : calls) {
            try {
                call.run();
                fail("null argument accepted");
            } catch (CPException expected) {
            }
        }
        assertFalse(cache.exists(k));
    }
}
