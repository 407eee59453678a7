/*
 * Implements the cache operations on Redis through Lettuce synchronous commands and stores every
 * value as bytes. Objects go through the configured serializer, or DefaultSerializeImpl when none
 * is set, and strings go through Encoder. The constructor picks a mode from the config type:
 * CLUSTER uses one cluster connection, and any other type builds a shard whose getShard(key)
 * returns the connection for each key. Each public operation null-checks its arguments and then
 * runs through call, which wraps any exception in CPException. Multi-key commands whose keys
 * resolve to different command objects are emulated on the client, and large hmget, hgetAll and
 * zrange replies are recorded in a RedisFigure exposed as metrics.
 */
package com.sf.framework.cacheproxy.redis;

import com.sf.framework.cacheproxy.CPException;
import com.sf.framework.cacheproxy.ICache;
import com.sf.framework.cacheproxy.exception.KeyNotExistException;
import com.sf.framework.cacheproxy.redis.shard.ClusterRedisShard;
import com.sf.framework.cacheproxy.redis.shard.RedisShardFactory;
import com.sf.framework.cacheproxy.serial.DefaultSerializeImpl;
import com.sf.framework.cacheproxy.serial.ICacheSerialize;
import com.sf.framework.cacheproxy.utils.DataTypeUtil;
import com.sf.framework.cacheproxy.utils.Encoder;
import com.sf.framework.cacheproxy.utils.MetricUtil;

import io.lettuce.core.KeyValue;
import io.lettuce.core.RestoreArgs;
import io.lettuce.core.ScoredValue;
import io.lettuce.core.SetArgs;
import io.lettuce.core.ZStoreArgs;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.sync.RedisClusterCommands;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public class RedisCache implements ICache {
	/**
	 * Fixed one-byte payload that getLock stores under a lock key. Only the key's presence matters
	 * to SET NX, so every holder writes the same bytes.
	 */
	private static final byte[]	LOCK_VALUE	= { 'X'	};
	/**
	 * Pattern for the metric label that pairs a key with a byte total, e.g. key "h" and 8 bytes
	 * give "h_8".
	 */
	private static final String FORMATTER= "%s_%d";

	private RedisConfig				config;

	private ICacheSerialize<Object>	serialize;

	/**
	 * Set only in non-cluster mode; clusterShard is set only in cluster mode. Every method that
	 * touches them branches on redisType first.
	 */
	private IRedisShard				shard;
	
	private ClusterRedisShard	clusterShard;

	private RedisType redisType;
	
	/**
	 * Created only when a monitor config exists. Every writer checks monitorConfig for null before
	 * touching it.
	 */
	private RedisFigure redisFigure;
	
	private MonitorConfig monitorConfig;
	

	public RedisCache(RedisConfig config) {
		this.config = config;
		// A null serializer in the config falls back to the default, so encodeValue and
		// decodeValue can always rely on serialize being set.
		this.serialize = config.getSerialize() == null ? new DefaultSerializeImpl()
				: config.getSerialize();
		
		this.redisType = config.getType();
		if(redisType == RedisType.CLUSTER) {
			// Cluster mode builds its shard over one cluster connection. Any other type goes
			// through RedisShardFactory.build, which selects per-key connections.
			clusterShard = new ClusterRedisShard(RedisShardFactory.buildClusterConnection(config), config);
		} else {
				this.shard = RedisShardFactory.build(config);
		}

		registerJmx(config);
	}

	/**
	 * Registers gauges only for the reply kinds whose byte threshold is configured. Each gauge is
	 * a supplier that reads redisFigure on demand, so the values written later by hmget, hgetAll
	 * and decodeStringSet are what gets reported.
	 */
	private void registerJmx(RedisConfig config) {
		this.monitorConfig = config.getMonitorConfig();
		if(monitorConfig != null) {
			redisFigure = new RedisFigure();
			String redisCacheName = monitorConfig.getRedisCacheName();
			Long hgetAllBytes = monitorConfig.getHgetAllBytes();
			if(hgetAllBytes != null) {
				MetricUtil.register(()->redisFigure.getHgetAllBytes(), RedisCache.class, redisCacheName, "hgetAll");
				MetricUtil.register(()->redisFigure.getHgetAllKeyValue(), RedisCache.class, redisCacheName, "hgetAllKey");
			}
			
			Long hmgetBytes = monitorConfig.getHmgetBytes();
			if(hmgetBytes != null) {
				MetricUtil.register(()->redisFigure.getHmgetBytes(), RedisCache.class, redisCacheName, "hmget");
				MetricUtil.register(()->redisFigure.getHmgetKeyValue(), RedisCache.class, redisCacheName, "hmgetKey");
			}
			
			Long zrangeBytes = monitorConfig.getZrangeBytes();
			if(zrangeBytes != null) {
				MetricUtil.register(()->redisFigure.getZrangeBytes(), RedisCache.class, redisCacheName, "zrangeBytes");
				MetricUtil.register(()->redisFigure.getZrangeKeyValue(), RedisCache.class, redisCacheName, "zrangeKey");
			}
		}
	}

	@Override
	public void shutdown() {
		if(redisType == RedisType.CLUSTER) {
			// Cluster mode closes its single connection. The sharded branch closes every client
			// the shard reports, and only if the shard was built.
			clusterShard.getConnection().ifPresent(StatefulConnection::close);
		} else {
			if (shard != null) {
        this.shard.getClients().ifPresent(t -> t.forEach(StatefulConnection::close));
			}
		}
	}

	@Override
	public void set(final String key, final Object value) throws CPException {
		set(key, value, this.config.getTtl());
	}

	@Override
	public void set(final String key, final Object value, final int ttl) throws CPException {
		// Key and value are checked outside call, so a null argument raises CPException directly
		// instead of a wrapped one.
		this.checkKeyValue(key, value);

		this.call(() -> {
			byte[] valuedata = encodeValue(value);
			// A positive TTL becomes SETEX in seconds. Zero or a negative TTL (for example the -1
			// that counters pass) stores the key without expiry through SET.
			if (ttl > 0) {
				commands(key).setex(key, ttl, valuedata);
			} else {
				commands(key).set(key, valuedata);
			}
		});
	}

	@Override
	public void setString(final String key, final String value) throws CPException {
		this.setString(key, value, this.config.getTtl());
	}

	@Override
	public void setString(final String key, final String value, final int ttl) throws CPException {
		this.checkKeyValue(key, value);
		this.call(() -> {
			byte[] valuedata = encodeString(value);
			if (ttl > 0) {
				commands(key).setex(key, ttl, valuedata);
			} else {
				commands(key).set(key, valuedata);
			}
		});
	}

	@Override
	public String getString(final String key) throws CPException {
		this.checkKey(key);
		// A missing key reads as null bytes, and decodeString turns that into null.
		return this.call(() -> decodeString(commands(key).get(key)));
	}
	
	@Override
	public String setex(String key, int seconds, byte[] value) throws CPException {
		checkKeyValue(key, value);
		return call(()->commands(key).setex(key, seconds, value));
	}
	
	@Override
	public String psetex(String key, int milliseconds, byte[] value) throws CPException {
		checkKeyValue(key, value);
		return call(()->commands(key).psetex(key, milliseconds, value));
	}
	
	@Override
	public int strlen(String key) throws CPException {
		checkKey(key);
		return call(()->DataTypeUtil.get(commands(key).strlen(key)));
	}

	@Override
	public void set(final Map<String, ?> kv) throws CPException {
		this.set(kv, config.getTtl());
	}

	@Override
	public void set(final Map<String, ?> kv, final int ttl) throws CPException {
		// A null or empty map is a silent no-op.
		if (isNotEmpty(kv)) {
			this.call(() -> {
				// Each entry is routed and written on its own, so entries may land on different
				// shards. An exception partway leaves the earlier entries stored.
				kv.forEach((k, v) -> {
					byte[] valuedata = encodeValue(v);
					RedisClusterCommands<String, byte[]> cmd = commands(k);
					if (ttl > 0) {
						cmd.setex(k, ttl, valuedata);
					} else {
						cmd.set(k, valuedata);
					}
				});
			});

		}
	}
	
	@Override
	public void msetnx(final Map<String, ?> kv, final int ttl) throws CPException {
		// Applies set-if-absent to each key separately. Some keys may be written while others that
		// already exist are skipped.
		if (isNotEmpty(kv)) {
			this.call(() -> {
				kv.forEach((k, v) -> {
					byte[] valuedata = encodeValue(v);
					RedisClusterCommands<String, byte[]> cmd = commands(k);
					if (ttl > 0) {
						// With a TTL, NX and EX go in one SET, so expiry is attached only when the
						// key is created. Without a TTL, plain SETNX is used.
						cmd.set(k, valuedata, SetArgs.Builder.nx().ex(ttl));
					} else {
						cmd.setnx(k, valuedata);
					}
				});
			});
		}
	}
	

	@Override
	public int decrBy(final String key, final int value) throws CPException {
		this.checkKey(key);

		return this.call(() -> {
			return DataTypeUtil.get(commands(key).decrby(key, value));
		});
	}

	@Override
	public int incrBy(final String key, final int value) throws CPException {
		this.checkKey(key);

		return this.call(() -> {
			return DataTypeUtil.get(commands(key).incrby(key, value));
		});
	} 
	
	@Override
	public double incrbyfloat(final String key, final double increment) throws CPException {
		checkKey(key);
		return call(()->commands(key).incrbyfloat(key, increment));
	}

	@Override
	public int append(final String key, final String value) throws CPException {
		this.checkKeyValue(key, value);

		// Encoding happens before call, so a null value is rejected as an unwrapped CPException.
		final byte[] valuedata = encodeString(value);

		return this.call(() -> {
			return DataTypeUtil.get(commands(key).append(key, valuedata));
		});
	}

	@Override
	public boolean setnx(final String key, final Object value) throws CPException {
		return this.setnx(key, value, this.config.getTtl());
	}

	@Override
	public boolean setnx(final String key, final Object value, final int ttl)
			throws CPException {
		this.checkKeyValue(key, value);

		return this.call(() -> {
			byte[] valuedata = encodeValue(value);
			final SetArgs args = SetArgs.Builder.nx();

			// NX always applies; EX is added only for a positive TTL, so a TTL of 0 creates a
			// lock-like key without expiry.
			if (ttl > 0) {
				args.ex(ttl);
			}

			final String status = commands(key).set(key, valuedata, args);

			// SET with NX replies "OK" when it writes and null when the key already exists. isTrue
			// maps null to false.
			return isTrue(status);
		});
	}

	@Override
	public <T> T getSet(final String key, final Object value) throws CPException {
		return this.getSet(key, value, this.config.getTtl());
	}

	@Override
	public <T> T getSet(final String key, final Object value, final int ttl)
			throws CPException {
		this.checkKeyValue(key, value);

		return this.call(() -> {
			byte[] valuedata = encodeValue(value);

			final RedisClusterCommands<String, byte[]> cmd = commands(key);

			// GETSET returns the previous bytes (null when the key was absent). The expiry is then
			// set by a separate EXPIRE call.
			byte[] result = cmd.getset(key, valuedata);

			if (ttl > 0) {
				cmd.expire(key, ttl);
			}

			// The old value is decoded with the same serializer, so the caller's T must match what
			// was stored earlier.
			return decodeValue(result);
		});
	}

	@Override
	public <T> T get(final String key) throws CPException {
		this.checkKey(key);
		return this.call(() -> {
			return decodeValue(commands(key).get(key));
		});
	}
	
	@Override
	public byte[] getByte(String key) throws CPException {
		checkKey(key);
		return this.call(()->commands(key).get(key));
	}

	@Override
	public <T> Map<String, T> get(final Collection<String> keys) throws CPException { 
		if(isEmpty(keys)){
			return Collections.emptyMap();
		}
		
		return this.call(() -> {
			// Keys are read one at a time through their own shard. An absent key still appears in
			// the map, with a null value.
			Map<String, T> result = new HashMap<String, T>();
			for (String key : keys) {
				result.put(key, decodeValue(commands(key).get(key)));
			}
			return result;
		});
	}

	@Override
	public boolean exists(final String key) throws CPException {
		this.checkKey(key);

		return this.call(() -> {
			// EXISTS returns a count, and one key yields 0 or 1.
			return commands(key).exists(key) > 0;
		});
	}

	@Override
	public long ttl(final String key) throws CPException {
		this.checkKey(key);

		return this.call(() -> {
			return commands(key).ttl(key);
		});
	}
	@Override
	public long pttl(final String key) throws CPException {
		this.checkKey(key);
		
		return this.call(() -> {
			return commands(key).pttl(key);
		});
	}

	@Override
	public void setTtl(final String key, final int ttl) throws CPException {
		// A non-positive TTL returns before anything else, including the null-key check, so
		// setTtl(null, 0) does nothing. incCounter relies on this when it passes -1.
		if (ttl > 0) {
			this.checkKey(key);

			this.call(() -> {
				commands(key).expire(key, ttl);
				return null;
			});
		}
	}
	
	@Override
	public void setTtl(String key, long milliseconds) throws CPException {
		// Same rule in milliseconds: only a positive value reaches PEXPIRE.
		if(milliseconds > 0) {
			checkKey(key);
			call(()->{
				commands(key).pexpire(key, milliseconds);
				return null;
			});
		}
	}
	
	@Override
	public void expireat(String key, long timestamp) throws CPException {
		checkKey(key);
		call(()->{
			// EXPIREAT takes an absolute Unix time in seconds. pexpireat below takes milliseconds.
			commands(key).expireat(key, timestamp);
			return null;
		});
		
	}
	
	@Override
	public void pexpireat(String key, long timestamp) throws CPException {
		checkKey(key);
		call(()->{
			commands(key).pexpireat(key, timestamp);
			return null;
		});
	}

	@Override
	public void remove(final String key) throws CPException {
		this.checkKey(key);

		this.call(() -> {
			commands(key).del(key);
			return null;
		});
	}

	@Override
	public void remove(final Collection<String> keys) throws CPException {
		if (isNotEmpty(keys)) {
			this.call(() -> {
				// Each key is deleted through its own shard with a separate DEL.
				keys.forEach(key -> commands(key).del(key));
				return null;
			});
		}
	}
	
	@Override
	public String type(String key) throws CPException {
		checkKey(key);
		return call(()->commands(key).type(key));
	}
	
	@Override
	public boolean rename(String key, String newkey) throws CPException {
		checkKey(key);
		checkKey(newkey);
		// Comparing command objects by reference tells whether both keys resolve to the same
		// connection. When they differ, moveKey emulates RENAME with replace enabled. When they
		// match, the server's "OK" status becomes true.
		return call(()->commands(key) != commands(newkey) ? moveKey(key, newkey, true)
				: isTrue(commands(key).rename(key, newkey)));
	}
	
	@Override
	public boolean renamenx(String key, String newkey) throws CPException {
		checkKey(key);
		checkKey(newkey);
		// RENAMENX across shards uses moveKey without replace, which returns false when newkey
		// already exists.
		return call(()->commands(key) != commands(newkey) ? moveKey(key, newkey, false)
				: commands(key).renamenx(key, newkey));
	}

	@Override
	public void push(final String key, final String... values) throws CPException {
		this.checkKey(key);

		this.call(() -> {
			// encodeString rejects any null element before RPUSH runs.
			commands(key).rpush(key, encodeString(values));
			return null;
		});
	}
	
	@Override
	public int rpushx(String key, String value) throws CPException {
		checkKey(key);
		return call(()->DataTypeUtil.get(commands(key).rpushx(key, encodeString(value))));
	}
	
	@Override
	public int lpushx(String key, String value) throws CPException {
		checkKey(key);
		return call(()->DataTypeUtil.get(commands(key).lpushx(key, encodeString(value))));
	}

	@Override
	public int lpush(String key, String... values) throws CPException {
		checkKey(key);
		return this.call(() -> {
			return DataTypeUtil.get(commands(key).lpush(key,encodeString(values)));
		});
	}

	@Override
	public void push(final String key, final int ttl, final String... values)
			throws CPException {
		this.checkKey(key);
		this.call(() -> {
			// The inner push runs its own call, so its failures reach the outer call already
			// wrapped and get wrapped again. The EXPIRE only runs after a successful push.
			this.push(key, values);
			if (ttl > 0) {
				this.commands(key).expire(key, ttl);
			}
			return null;
		});
	}

	@Override
	public String pop(final String key) throws CPException {
		this.checkKey(key);
		// Pops from the head (LPOP), unlike push, which appends at the tail, so push and pop
		// together act as a FIFO queue.
		return this.call(() -> decodeString(commands(key).lpop(key)));
	}
	
	@Override
	public String rpop(String key) throws CPException {
		checkKey(key);
		return call(()->decodeString(commands(key).rpop(key)));
	}
	
	@Override
	public String rpoplpush(String source, String destination) throws CPException {
		checkKey(source);checkKey(destination);
		return call(()->{
			RedisClusterCommands<String, byte[]> sourceCommands = commands(source);
			RedisClusterCommands<String, byte[]> destCommands = commands(destination);
			// keys live on different shards: emulate RPOPLPUSH with RPOP + LPUSH
			if(sourceCommands != destCommands) {
				byte[] rpop = sourceCommands.rpop(source);
				// An empty source list yields null, and nothing is pushed to the destination.
				if(rpop != null) {
					destCommands.lpush(destination, rpop);
				}
				return decodeString(rpop);
			}
			return decodeString(sourceCommands.rpoplpush(source, destination));
		});
	}

	@Override
	public int llen(final String key) throws CPException {
		this.checkKey(key);
		return this.call(() -> {
			return DataTypeUtil.get(commands(key).llen(key));
		});
	}

	@Override
	public List<String> members(final String key) throws CPException {
		this.checkKey(key);
		// The range 0 to -1 covers the whole list, from first to last element.
		return this.call(() -> decodeStrings(commands(key).lrange(key, 0, -1)));
	}
	
	@Override
	public List<String> lrange(String key, int start, int stop) throws CPException {
		this.checkKey(key);
		return this.call(() -> {
			return decodeStrings(commands(key).lrange(key, start, stop));
		});
	}
	
	@Override
	public String lindex(String key, int index) throws CPException {
		checkKey(key);
		return call(()->decodeString(commands(key).lindex(key, index)));
	}
	@Override
	public int linsert(String key, boolean before, String pivot, String value) throws CPException {
		checkKey(key);
		
		// Pivot and value are encoded before call, so a null in either raises an unwrapped
		// CPException.
		final byte[] pivotvalue = encodeString(pivot);
		final byte[] valuedata = encodeString(value);

		return call(()->DataTypeUtil.get(commands(key).linsert(key, before, pivotvalue, valuedata)));
	}
	
	@Override
	public int lrem(String key, int count, String value) throws CPException {
		checkKey(key);
		// Following LREM: a positive count removes matches from the head, a negative count from
		// the tail, and 0 removes all matches.
		return	this.call(() -> DataTypeUtil.get(commands(key).lrem(key, count, encodeString(value))));
	}
	
	@Override
	public String lset(String key, int index, String value) throws CPException {
		checkKey(key);
		return call(()->commands(key).lset(key, index, encodeString(value)));
	}
	
	@Override
	public String ltrim(String key, int start, int stop) throws CPException {
		checkKey(key);
		return call(()->commands(key).ltrim(key, start, stop));
	}

	@Override
	public long getCounter(String key) throws CPException {
		this.checkKey(key);	
		return this.call(() -> {
			String value = decodeString(commands(key).get(key));
			// An absent key counts as 0. A stored value that is not a decimal long makes parseLong
			// throw, and call wraps that error.
			return value == null ? 0 : Long.parseLong(value);	
		});
	}
	
	@Override
	public long incCounter(String key) throws CPException {
		// Passing -1 as the TTL leaves any existing expiry untouched, because setTtl ignores
		// non-positive values.
		return incCounter(key, -1);
	}

	@Override
	public long incCounter(final String key, final int ttl) throws CPException {
		this.checkKey(key);

		return this.call(() -> {

			final long value = commands(key).incr(key);

			// The expiry is refreshed on every increment when the TTL is positive, so the counter
			// lives ttl seconds past its last change.
			this.setTtl(key, ttl);

			return value;
		});
	}

	@Override
	public long decCounter(String key) throws CPException {
		return decCounter(key, -1);
	}
	
	@Override
	public long decCounter(final String key, final int ttl)
			throws CPException {
		this.checkKey(key);

		return this.call(() -> {

			final long value = commands(key).decr(key);

			this.setTtl(key, ttl);

			return value;
		});
	}
	
	@Override
	public void zadd(String key, String value, double score) throws CPException {
		zadd(key, value, score, config.getTtl());
	}


	@Override
	public void zadd(String key, String value, double score, int ttl) throws CPException {
		checkKeyValue(key, value);
		call(()->{
			byte[] valuedata = encodeString(value);
			commands(key).zadd(key, score, valuedata);
			// With the default config TTL, each ZADD also resets the expiry of the whole sorted
			// set.
			setTtl(key, ttl);
		});
	}
	
	@Override
	public void zadd(String key, Map<String, Double> memberScores) throws CPException {
		checkKey(key);
		// Lettuce's varargs ZADD takes alternating score and member, e.g. {"a"=1.0,"b"=2.5}
		// becomes [1.0, bytes("a"), 2.5, bytes("b")]. The array is twice the map size.
		Object[] scoresAndValues=new Object[memberScores.size()*2];
		int index = 0;
		for(Map.Entry<String, Double> entry : memberScores.entrySet()) {
			scoresAndValues[index++] = entry.getValue();
			scoresAndValues[index++] = encodeString(entry.getKey());
		}
		call(()->commands(key).zadd(key, scoresAndValues));
	}
	
	@Override
	public void zrem(String key, String value) throws CPException {
		checkKeyValue(key, value);
		call(()->{
			commands(key).zrem(key, encodeString(value));
		});
	}
	
	@Override
	public void zrem(final String key, final String... members) throws CPException {
		this.checkKey(key);
		call(()->commands(key).zrem(key, encodeString(members)));
	}
	
	@Override
	public double zincrby(final String key, final double increment, final String member) throws CPException {
		this.checkKey(key);
		return call(()->commands(key).zincrby(key, increment, encodeString(member)));
	}
	
	@Override
	public Set<String> zrange(String key, long start, long end) throws CPException {
		checkKey(key);

		// decodeStringSet keeps the rank order in a LinkedHashSet and may record the reply size
		// for monitoring.
		return call(()-> decodeStringSet(key, commands(key).zrange(key, start, end)));
	}
	
	@Override
	public Set<String> zrangeByScore(String key, double min, double max) throws CPException {
		checkKey(key);
		return call(()->decodeStringSet(key, commands(key).zrangebyscore(key, min, max)));
	}
	
	@Override
	public Set<String> zrangeByScore(String key, double min, double max, int count) throws CPException {
		checkKey(key);
		return call(()->{
			List<byte[]> result = null;
			// A positive count applies LIMIT 0 count. Zero or a negative count returns every
			// member in the score range.
			if(count > 0) {
				result = commands(key).zrangebyscore(key, min, max, 0, count);
			}else {
				result = commands(key).zrangebyscore(key, min, max);
			}
			return decodeStringSet(key, result);
		});
	}
	
	
	@Override
	public Map<String, Double> zrangeByScoreWithScores(String key, double min, double max, int offset, int count) throws CPException {
		checkKey(key);
		return call(()-> {
			List<ScoredValue<byte[]>> list = commands(key).zrangebyscoreWithScores(key, min, max, offset, count);
			// The LinkedHashMap keeps ascending score order. If two byte members decode to the
			// same string, the merge function keeps the first score.
			return list.stream().collect(Collectors.toMap(sv->decodeString(sv.getValue()), sv->sv.getScore(), (a, b)->a, LinkedHashMap::new));
			});
	}
	
	
	@Override
	public Map<String, Double> zrangeWithScores(String key, long min, long max) throws CPException {
		checkKey(key);
		return call(()->{
			List<ScoredValue<byte[]>> list = commands(key).zrangeWithScores(key, min, max);
			return list.stream().collect(Collectors.toMap(sv->decodeString(sv.getValue()), sv->sv.getScore(), (a, b)->a, LinkedHashMap::new));
			});
	}
	

	@Override
	public Set<String> zrevrangeByScore(String key, double min, double max) throws CPException {
		checkKey(key);
		// ZREVRANGEBYSCORE takes max before min, so the arguments are swapped here while callers
		// still pass min first.
		return call(()->decodeStringSet(key, commands(key).zrevrangebyscore(key, max, min)));
	}
	
	@Override
	public long zrank(String key, String value) throws CPException {
		checkKeyValue(key, value);
		return call(()->DataTypeUtil.getLong(commands(key).zrank(key, encodeString(value))));
	}
	
	@Override
	public int zrevrank(String key, String member) throws CPException {
		checkKey(key);
		return call(()->DataTypeUtil.get(commands(key).zrevrank(key, encodeString(member))));
	}
	
	@Override
	public Map<String, Double> zrevrange(String key, int start, int stop) throws CPException {
		checkKey(key);
		return call(()->{
			List<ScoredValue<byte[]>> list = commands(key).zrevrangeWithScores(key, start, stop);
			// Uses the WithScores variant, so the map keeps descending rank order together with
			// each member's score.
			return list.stream().collect(Collectors.toMap(sv->decodeString(sv.getValue()), sv->sv.getScore(), (a, b)->a, LinkedHashMap::new));
		});
	}
	
	@Override
	public int zunionstore(String destination, int[] weights, String... keys) throws CPException {
		checkKey(destination);
		return call(()->{
			// Widens the int weights to the doubles ZStoreArgs and zstore expect, e.g. {2,1}
			// becomes {2.0,1.0}.
			double[] lw = new double[weights.length];
			for(int i=0; i< weights.length; i++) {
				lw[i] = weights[i];
			}
			// If any source key resolves to different commands than the destination, the union is
			// computed locally by zstore. Otherwise a single ZUNIONSTORE runs on the destination's
			// shard.
			if(!sameShard(destination, keys)) {
				return zstore(destination, lw, keys, false);
			}
			final ZStoreArgs args = ZStoreArgs.Builder.weights(lw);
			return DataTypeUtil.get(commands(destination).zunionstore(destination, args, keys));
		});
	}

	@Override
	public int zinterstore(String destination, int[] weights, String... keys) throws CPException {
		checkKey(destination);
		return call(()->{
			double[] lw = new double[weights.length];
			for(int i=0; i< weights.length; i++) {
				lw[i] = weights[i];
			}
			// The cross-shard intersection also goes through zstore, with inter set so that only
			// members present in every source set survive.
			if(!sameShard(destination, keys)) {
				return zstore(destination, lw, keys, true);
			}
			final ZStoreArgs args = ZStoreArgs.Builder.weights(lw);
			return DataTypeUtil.get(commands(destination).zinterstore(destination, args, keys));
		});
	}

	@Override
	public int zcard(String key) throws CPException {
		checkKey(key);
		return call(()->DataTypeUtil.get(commands(key).zcard(key)));
	}

	
	@Override
	public int zcount(final String key, final double min, final double max) throws CPException {
		this.checkKey(key);
		return call(()->DataTypeUtil.get(commands(key).zcount(key, min, max)));
	}
	
	@Override
	public double zscore(final String key, final String member) throws CPException {
		this.checkKey(key);
		return call(()->{
			Double zscore = commands(key).zscore(key, encodeString(member));
			// An absent member or key makes ZSCORE return null. That case is turned into
			// KeyNotExistException, which call then wraps in CPException.
			if(null != zscore ) {
				return zscore;
			}else {
				throw new KeyNotExistException("KEY:"+key+" not exist");
			}
		});
		
	}
	
	@Override
	public int zremrangeByScore(final String key, final double min, final double max) throws CPException {
		this.checkKey(key);
		return call(()->DataTypeUtil.get(commands(key).zremrangebyscore(key, min, max)));
	}
	
	@Override
	public int zremrangeByRank(final String key, final int start, final int stop) throws CPException {
		this.checkKey(key);
		return call(()->DataTypeUtil.get(commands(key).zremrangebyrank(key, start, stop)));
	}

	@Override
	public void hset(final String key, final String field, final String value) throws CPException {
		this.checkKeyValue(key, value);
		assertIfNull(field, "field is null");
		// Delegates with the config TTL. The delegate repeats the same null checks.
		this.hset(key, field, value, config.getTtl());
	}

	@Override
	public void hset(final String key, final String field, final String value, final int ttl)
			throws CPException {
		this.checkKeyValue(key, value);
		assertIfNull(field, "field is null");

		this.call(() -> {
			byte[] valuedata = encodeString(value);
			commands(key).hset(key, field, valuedata);

			// A positive TTL here sets the expiry of the whole hash, not of the single field.
			setTtl(key, ttl);
		});
	}

	@Override
	public void hdel(final String key, final String field) throws CPException {
		this.checkKey(key);
		assertIfNull(field, "field is null");

		this.call(() -> {
			commands(key).hdel(key, field);
		});
	}

	@Override
	public int hlen(final String key) throws CPException {
		this.checkKey(key);

		return this.call(() -> {
			return DataTypeUtil.get(commands(key).hlen(key));
		});
	}

	@Override
	public List<String> hvals(final String key) throws CPException {
		this.checkKey(key);

		return this.call(() -> {
			List<byte[]> list = commands(key).hvals(key); 
			return list.stream().map(this::decodeString).collect(Collectors.toList());
		});
	}

	@Override
	public Set<String> hkeys(final String key) throws CPException {
		this.checkKey(key);

		return this.call(() -> {
			// Field names are already Strings under the String key codec, so no decoding is
			// needed. The copy into a HashSet drops the reply order.
			return new HashSet<>(commands(key).hkeys(key));
		});
	}

	@Override
	public String hget(final String key, final String field) throws CPException {
		this.checkKey(key);
		assertIfNull(field, "field is null");

		return this.call(() -> {
			return decodeString(commands(key).hget(key, field));
		});
	}

	@Override
	public int hsetnx(final String key, final String field, final String value) throws CPException {
		this.checkKeyValue(key, value);
		assertIfNull(field, "field is null");

		// Encoded before call, so a null value fails without wrapping.
		final byte[] valuedata = encodeString(value);

		return this.call(() -> {
			// HSETNX's boolean reply is mapped to 1 when the field was created and 0 when it
			// already existed.
			return commands(key).hsetnx(key, field, valuedata) ? 1 : 0;
		});
	}

	@Override
	public String hmset(final String key, final Map<String, String> fieldsvalues)
			throws CPException {
		this.checkKey(key);
		
		Map<String, byte[]> map= new HashMap<>();
		// Values are encoded before any command runs, so a single null value rejects the whole map
		// and nothing is written.
		fieldsvalues.forEach((k,v)-> map.put(k, encodeString(v)));

		return this.call(() -> {
			return commands(key).hmset(key, map);
		});
	}

	@Override
	public List<String> hmget(final String key, final String... fields) throws CPException {
		this.checkKey(key);

		return this.call(() -> {
			// An AtomicLong lets the stream lambda accumulate a total, since a plain local long
			// could not be changed inside it.
			AtomicLong totalSize = new AtomicLong(0);
			List<KeyValue<String,byte[]>> list = commands(key).hmget(key, fields);
			
			List<String> values = list.stream().map(kv->{
				// Missing fields arrive as KeyValues without a value. They count 0 bytes and
				// decode to null, so the list keeps one slot per requested field.
				byte[] value = kv.getValueOrElse(null);
				totalSize.addAndGet(value == null ? 0 : value.length);
				return decodeString(value); 	
			}).collect(Collectors.toList());
			
			// Records the reply when its total reaches the threshold, e.g. fields of 3 and 5 bytes
			// against a threshold of 8 give a total of 8, which records 8 and "h_8" for key "h".
			// Only the latest qualifying reply is kept.
			if(monitorConfig != null 
					&& monitorConfig.getHmgetBytes() !=null 
					&& totalSize.get() >= monitorConfig.getHmgetBytes()) {
				long hmgetBytes = totalSize.get();
				redisFigure.setHmgetBytes(hmgetBytes);
				redisFigure.setHmgetKeyValue(String.format(FORMATTER, key, hmgetBytes));
			}
			return values;
		});
	}

	@Override
	public Map<String, String> hgetAll(final String key)
			throws CPException {
		this.checkKey(key);

		return this.call(() -> {
			Map<String, byte[]> map = commands(key).hgetall(key); 
			// An absent or empty hash returns null, not an empty map, so callers must check for
			// null.
			if(map==null || map.isEmpty()){
				return null;
			}
			long totalSize =0;
			Map<String, String> result = new HashMap<>();
			for (Map.Entry<String, byte[]> entry : map.entrySet()) {
				totalSize += entry.getValue().length;
				result.put(entry.getKey(), decodeString(entry.getValue()));
			}
			// Same size check as hmget. The total counts only the value bytes, not the field
			// names.
			if (monitorConfig != null 
					&& monitorConfig.getHgetAllBytes() != null
					&& totalSize >= monitorConfig.getHgetAllBytes()) {
				redisFigure.setHgetAllBytes(totalSize);
				redisFigure.setHgetAllKeyValue(String.format(FORMATTER, key, totalSize));
			}
			return result;
		});
	}

	@Override
	public long hincrBy(final String key, final String field, final long increment)
			throws CPException {
		this.checkKey(key);
		assertIfNull(field, "field is null");

		return this.call(() -> commands(key).hincrby(key, field, increment));
	}
	
	@Override
	public double hincrbyfloat(String key, String field, double increment) throws CPException {
		checkKey(key);
		assertIfNull(field, "field is null");
		
		return call(() -> commands(key).hincrbyfloat(key, field, increment));
	}

	@Override
	public int hexists(final String key, final String field)
			throws CPException {
		this.checkKey(key);

		return this.call(() -> {
			// The field is not null-checked here, unlike in hget and hset.
			return commands(key).hexists(key, field) ? 1 : 0;
		});
	}

	@Override
	public void sadd(final String key, final String... members) throws CPException {
		this.checkKey(key);
		this.call(() -> {
			commands(key).sadd(key, encodeString(members));
			return null;
		});
	}

	@Override
	public void srem(final String key, final String member) throws CPException {
		this.checkKey(key);
		assertIfNull(member, "member is null");
		this.call(() -> {
			commands(key).srem(key, encodeString(member)); 
			return null;
		});
	}

	@Override
	public Set<String> smembers(final String key) throws CPException {
		this.checkKey(key);
		return this.call(() -> {
			Set<byte[]> set = commands(key).smembers(key);
			// Decoding into a set collapses members that decode to the same string.
			return set.stream().map(this::decodeString).collect(Collectors.toSet());
		});
	}

	@Override
	public boolean sismember(final String key, final String member)
			throws CPException {
		this.checkKey(key);
		assertIfNull(member, "member is null");

		return this.call(() -> commands(key).sismember(key, encodeString(member)));
	}

	@Override
	public Set<String> sinter(final String... keys) throws CPException { 
		return this.call(() -> {
			// An empty keys array fails on keys[0], and call reports that as a CPException. If the
			// keys span shards, the intersection is computed locally from each set's members.
			if(!sameShard(keys[0], keys)) {
				return combine(keys, Set::retainAll);
			}
			Set<byte[]> set = commands(keys[0]).sinter(keys);
			return set.stream().map(s -> decodeString(s)).collect(Collectors.toSet());
		
		});
	}

	@Override
	public String spop(final String key) throws CPException {
		this.checkKey(key);
		return call(()->decodeString(commands(key).spop(key)));
	}

	@Override
	public int sinterstore(final String destination, final String... keys) throws CPException {
		checkKey(destination);
		// Same-shard keys use the server-side SINTERSTORE. Otherwise the local intersection is
		// written to the destination by store, which returns the member count.
		return call(()->sameShard(destination, keys) ? DataTypeUtil.get(commands(destination).sinterstore(destination, keys))
				: store(destination, combine(keys, Set::retainAll)));
	}

	@Override
	public Set<String> sunion(final String... keys) throws CPException {
		return call(()-> {
			if(!sameShard(keys[0], keys)) {
				return combine(keys, Set::addAll);
			}
			Set<byte[]> set = commands(keys[0]).sunion(keys);
			return set.stream().map(s -> decodeString(s)).collect(Collectors.toSet());
		
		});
	}

	@Override
	public int sunionstore(final String destination, final String... keys) throws CPException {
		// When the keys span shards, the union is built locally and then replaces the
		// destination's contents.
		return call(()->sameShard(destination, keys) ? DataTypeUtil.get(commands(destination).sunionstore(destination, keys))
				: store(destination, combine(keys, Set::addAll)));
	}

	@Override
	public List<String> srandmember(final String key, final int count) throws CPException { 
		checkKey(key);
		// Following SRANDMEMBER, a negative count may return the same member more than once.
		return call(()->decodeStrings(commands(key).srandmember(key, count)));
	}

	@Override
	public int sdiffstore(final String destination, final String... keys) throws CPException {
		return call(()->sameShard(destination, keys) ? DataTypeUtil.get(commands(destination).sdiffstore(destination, keys))
				: store(destination, combine(keys, Set::removeAll)));
	}

	@Override
	public Set<String> sdiff(final String... keys) throws CPException { 
		return call(()-> {
			if(!sameShard(keys[0], keys)) {
				// The local difference is applied left to right, e.g. {a,b,c} minus {b} minus {c}
				// gives {a}, matching SDIFF, which subtracts every later set from the first.
				return combine(keys, Set::removeAll);
			}
			Set<byte[]> set = commands(keys[0]).sdiff(keys);
			return set.stream().map(s -> decodeString(s)).collect(Collectors.toSet());
		});
	}

	@Override
	public int scard(final String key) throws CPException {
		checkKey(key);
		return call(()->DataTypeUtil.get(commands(key).scard(key)));
	}

	@Override
	public int smove(final String source, final String destination, final String member) throws CPException {
		checkKey(source);
		checkKey(destination);
		return call(()->{
			RedisClusterCommands<String, byte[]> sourceCommands = commands(source);
			RedisClusterCommands<String, byte[]> destCommands = commands(destination);
			byte[] valuedata = encodeString(member);
			// keys live on different shards: emulate SMOVE with SREM + SADD
			if(sourceCommands != destCommands) {
				// Removing first ensures a member is added to the destination only if it was
				// really taken from the source. A reply of 0 means the member was not there, and
				// nothing is moved.
				if(sourceCommands.srem(source, valuedata) == 0) {
					return 0;
				}
				destCommands.sadd(destination, valuedata);
				return 1;
			}
			// The boolean SMOVE reply is mapped to 1 or 0 to match the cross-shard path.
			return sourceCommands.smove(source, destination, valuedata) ? 1 : 0;
		});
	}

	@Override
	public long time() throws CPException {
		return call(()->{
			// TIME is a server-wide query, so any connection will do; commandsRandom picks one.
			List<byte[]> list = commandsRandom().time();
			long seconds = Long.parseLong(decodeString(list.get(0)));
			long micros = Long.parseLong(decodeString(list.get(1)));
			// The reply holds Unix seconds and the microseconds within that second. For example,
			// 12 and 345678 give 12*1000 + 345 = 12345 milliseconds.
			return seconds*1000 + micros/1000; 
		});
	}

	@Override
	public boolean getLock(final String lockKey, final int lockTimeoutSeconds) throws CPException {
		return this.call(() -> {

			// Acquiring the lock is a single SET NX, optionally with EX, so creating the key and
			// setting its expiry happen in one command. A non-positive timeout leaves the lock key
			// without expiry.
			final SetArgs args = SetArgs.Builder.nx();

			if (lockTimeoutSeconds > 0) {
				args.ex(lockTimeoutSeconds);
			}

			final String status = commands(lockKey).set(lockKey, LOCK_VALUE,
					args);

			return isTrue(status);
		});
	}



	/**
	 * Runs a callback that returns a value and turns any exception into CPException. A CPException
	 * thrown inside is wrapped again rather than passed through.
	 */
	private <T> T call(final ICPCallbackResult<T> method) throws CPException {
		try {
			return method.call();
		} catch (Exception e) {
			throw new CPException(e);
		}
	}

	/**
	 * Overload for callbacks without a result, with the same wrapping rule.
	 */
	private void call(final ICPCallback method) throws CPException {
		try {
			method.call();
		} catch (Exception e) {
			throw new CPException(e);
		}
	}

	private byte[] encodeString(final String str) {
		// The null check happens here, so every string path, including each varargs element,
		// rejects null with the same message.
		this.assertIfNull(str, "cache value can not be null.");
		return Encoder.encode(str);
	}
	
	private byte[][] encodeString(final String... strs) {
		int len = strs.length;
		// One encoded array per input string, in the same order. An empty input gives an empty
		// outer array.
		byte[][] arrays = new byte[len][];
		for(int i=0; i<len; i++) {
			arrays[i] = encodeString(strs[i]);
		}
		return arrays;
	}

	private String decodeString(final byte[] data) {
		if (data == null) {
			return null;
		}
		return Encoder.decode(data);
	}

	
	private List<String> decodeStrings(final List<byte[]> data) throws Exception {
		// The elements are decoded without a null check, so this is used only for list and set
		// replies, which hold no null entries.
		return data.stream().map(Encoder::decode).collect(Collectors.toList());
	}
	
	private  Set<String> decodeStringSet(String key, final List<byte[]> data) throws Exception {
			// The byte total is computed only when a zrange threshold is configured, so
			// unmonitored calls skip the extra loop.
			if (monitorConfig != null && monitorConfig.getZrangeBytes() != null) {
				long total = 0L;
				for(byte[] datum : data) {
					total += datum.length;
				}
				if(total >= monitorConfig.getZrangeBytes()) {
					redisFigure.setZrangeBytes(total);
					redisFigure.setZrangeKeyValue(String.format(FORMATTER, key, total));
				}
			}
			
			// A LinkedHashSet keeps the server's order and drops members that decode to the same
			// string.
			return data.stream().map(Encoder::decode).collect(Collectors.toCollection(LinkedHashSet::new));
	}
	
	private byte[] encodeValue(final Object obj) {
		this.assertIfNull(obj, "cache value can not be null.");
		return serialize.encode(obj);
	}

	private <T> T decodeValue(final byte[] data) throws Exception{
		if (data == null) {
			return null;
		}
		// The unchecked cast means a wrong T only fails later, at the caller's first use of the
		// value.
		return (T) serialize.decode(data);
	}

	private boolean isTrue(final String status) {
		// Accepts the "OK" status of SET or RENAME, or a literal "true", ignoring case. A null
		// status is false.
		return "true".equalsIgnoreCase(status) || "ok".equalsIgnoreCase(status);
	}

	private void checkKey(final String key) {
		this.assertIfNull(key, "key is null");
	}

	private void checkKeyValue(final String key, final Object value) {
		this.assertIfNull(key, "key is null");
		this.assertIfNull(value, "value is null");
	}

	private boolean isNotEmpty(final Map<?, ?> map) {
		return !isEmpty(map);
	}

	private boolean isEmpty(final Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	private boolean isNotEmpty(final Collection<?> list) {
		return !isEmpty(list);
	}

	private boolean isEmpty(final Collection<?> list) {
		return list == null || list.isEmpty();
	}

	private RedisClusterCommands<String, byte[]> commands(final String key) {
		
		// Cluster mode ignores the key and returns the single connection's sync API. In sharded
		// mode the shard maps the key to a connection, and an empty result means no shard is
		// available.
		if(redisType == RedisType.CLUSTER) {
		StatefulRedisClusterConnection<String, byte[]> usedConn = clusterShard.getConnection()
				.orElseThrow(() -> new CPException("all shards of redis are down!"));
			return usedConn.sync();

		}else {
		StatefulRedisConnection<String, byte[]> usedConn = shard.getShard(key)
				.orElseThrow(() -> new CPException("all shards of redis are down!"));
		return usedConn.sync();
	}
	}

	private RedisClusterCommands<String, byte[]> commandsRandom() {
		// Used for commands that do not depend on a key. In sharded mode it picks a client
		// uniformly at random.
		if(redisType == RedisType.CLUSTER) {
			StatefulRedisClusterConnection<String, byte[]> usedConn = clusterShard.getConnection()
					.orElseThrow(() -> new CPException("all shards of redis are down!"));
		return usedConn.sync();
		}else {
			List<StatefulRedisConnection<String, byte[]>> clients = shard.getClients().orElseThrow(() -> new CPException("all shards of redis are down!"));
			return clients.get(new Random().nextInt(clients.size())).sync();
		}
	}
	
	/**
	 * keys是否都与key在同一分片上
	 */
	private boolean sameShard(String key, String... keys) {
		// The key itself may also be in keys. It always matches, because the comparison is by
		// reference against the same commands lookup.
		RedisClusterCommands<String, byte[]> cmd = commands(key);
		return Arrays.stream(keys).allMatch(k -> commands(k) == cmd);
	}

	/**
	 * key与newkey在不同分片上：以DUMP + RESTORE + DEL 代替RENAME，保留生存时间
	 */
	private boolean moveKey(String key, String newkey, boolean replace) {
		// Both ends are looked up separately because the caller has already found that they
		// resolve to different connections.
		RedisClusterCommands<String, byte[]> source = commands(key);
		RedisClusterCommands<String, byte[]> target = commands(newkey);
		byte[] dump = source.dump(key);
		// DUMP returns null for an absent key, which is reported like RENAME's missing-key error.
		if (dump == null) {
			throw new CPException("ERR no such key");
		}
		// Without replace, an existing target stops the move before anything changes, as RENAMENX
		// does.
		if (!replace && target.exists(newkey) > 0) {
			return false;
		}
		// PTTL returns -1 for a key without expiry, and clamping gives 0, which RESTORE treats as
		// no expiry. A key with 1500 ms left is restored with 1500.
		target.restore(newkey, dump, RestoreArgs.Builder.ttl(Math.max(source.pttl(key), 0)).replace(replace));
		// The source is deleted only after RESTORE succeeds. A failure in between leaves the
		// source in place.
		source.del(key);
		return true;
	}

	/**
	 * keys不在同一分片上：逐个读出集合，在本地求交、并、差
	 */
	private Set<String> combine(String[] keys, BiConsumer<Set<String>, Set<String>> op) {
		// The first key's members seed the result, which each later set then changes in place
		// through op.
		Set<String> result = smembers(keys[0]);
		for (int i = 1; i < keys.length; i++) {
			op.accept(result, smembers(keys[i]));
		}
		return result;
	}

	/**
	 * 将本地运算的集合写入destination，返回成员数
	 */
	private int store(String destination, Set<String> members) {
		// Deleting first means the destination holds exactly the computed members and nothing from
		// before. An empty result leaves it deleted.
		commands(destination).del(destination);
		if (!members.isEmpty()) {
			commands(destination).sadd(destination, encodeString(members.toArray(new String[0])));
		}
		// Returns the local set's size, which equals the number of members written.
		return members.size();
	}

	/**
	 * keys不在同一分片上：逐个读出有序集合，在本地按权重求分数之和（inter为真时只留各集合共有的成员），写入destination
	 */
	private int zstore(String destination, double[] weights, String[] keys, boolean inter) {
		Map<String, Double> result = new HashMap<>();
		// Reads each source in full. The weights array must be at least as long as keys, or
		// weights[i] fails.
		for (int i = 0; i < keys.length; i++) {
			Map<String, Double> scores = zrangeWithScores(keys[i], 0, -1);
			// For an intersection, after the first key both maps are cut down to their common
			// members before merging. Example with weights {2,1}: {a:1,b:2} then {b:3} gives b =
			// 2*2 + 3*1 = 7, and a is dropped.
			if (inter && i > 0) {
				result.keySet().retainAll(scores.keySet());
				scores.keySet().retainAll(result.keySet());
			}
			double weight = weights[i];
			// Weighted scores are summed per member. For a union with the same inputs, this gives
			// a:2 and b:7.
			scores.forEach((member, score) -> result.merge(member, score * weight, Double::sum));
		}
		commands(destination).del(destination);
		if (!result.isEmpty()) {
			// Goes through the map overload of zadd, which writes all members in one ZADD on the
			// destination's shard.
			zadd(destination, result);
		}
		return result.size();
	}

	private void assertIfNull(final Object obj, final String msg) {
		// Throws an unchecked CPException. Inside call it is wrapped again, and outside call it
		// reaches the caller as is.
		if (obj == null) {
			throw new CPException(msg);
		}
	}

	@Override
	public int getShardCount() {
		if(redisType == RedisType.CLUSTER) {
			// A cluster counts as one shard here, since all commands share its single connection.
			return 1;
			}
		
		return shard.getClients().orElseThrow(() -> new CPException("all shards of redis are down!")).size();
	}

}
