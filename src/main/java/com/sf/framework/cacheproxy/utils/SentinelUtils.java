/*
 * Works out which Redis masters a configuration names and strips the address parts from master
 * identifiers. When masters is "*", every configured sentinel is asked for its masters and the
 * answers are merged into one set. Otherwise the comma-separated list is used as written, with
 * duplicates removed. getMaster undoes the "name~ip~port" form that discovery builds.
 */
package com.sf.framework.cacheproxy.utils;

import com.sf.framework.cacheproxy.redis.RedisConfig;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.internal.HostAndPort;
import io.lettuce.core.sentinel.api.StatefulRedisSentinelConnection;
import io.lettuce.core.sentinel.api.sync.RedisSentinelCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Sentinel工具类型
 * 
 *
 */
public class SentinelUtils {

	/**
	 * 获取所有Master
	 * 
	 * @param config
	 * @return
	 */
	public static Collection<String> fetchMasters(RedisConfig config) {
		if ("*".equals(config.getMasters())) {
			Collection<String> masters = new HashSet<>();
			List<HostAndPort> hps = Utils.parseHostAndPort(config.getServers());
			List<RuntimeException> errors = new ArrayList<>();
			// Each sentinel gets its own short-lived client, and the finally block closes it even
			// when the query throws.
			hps.forEach(hp -> {
				RedisClient redisClient = null;
				StatefulRedisSentinelConnection<String, String> connection = null;
				try {
					RedisURI uri = RedisURI.create(hp.getHostText(), hp.getPort());
					redisClient = RedisClient.create(uri);
					connection = redisClient.connectSentinel();
					RedisSentinelCommands<String, String> commands = connection.sync();
					// Masters flagged "o_down" are skipped; name m1, ip h and port 6379 become
					// "m1~h~6379", and the set collapses identical reports from several sentinels.
					commands.masters().stream().filter(k -> !k.get("flags").contains("o_down"))
							.map(m -> m.get("name") + "~" + m.get("ip") + "~" + m.get("port")).forEach(masters::add);
				} catch (RuntimeException e) {
					// 跳过连不上的哨兵，由其余哨兵应答
					errors.add(e);
				} finally {
					if (connection != null) {
						connection.close();
					}
					if (redisClient != null) {
						redisClient.shutdown();
					}
				}
			});
			// The first error is rethrown only when every sentinel failed, so reachable sentinels
			// still supply the result.
			if (errors.size() == hps.size()) {
				throw errors.get(0);
			}
			return masters;
		} else {
			return Arrays.stream(config.getMasters().split(",")).distinct().collect(Collectors.toList());
		}
	}

	/**
	 * 从NodeName中获取Master，去掉IP
	 * 
	 * @param master
	 * @return
	 */
	public static String getMaster(String master) {
		// For example, "m1~h~6379" yields "m1", and a name without "~" comes back unchanged.
		int endIndex = master.indexOf("~");
		if (endIndex == -1) {
			return master;
		} else {
			return master.substring(0, endIndex);
		}
	}

}
