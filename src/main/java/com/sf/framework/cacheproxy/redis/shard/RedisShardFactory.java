/*
 * Creates the connection holders used by the cache proxy. build picks SingleRedisShard for the
 * REDIS type and a sentinel-backed MutiRedisShard for every other type. buildClusterConnection is
 * public and is also called by ClusterRedisShard on DNS changes. The single and cluster builders
 * try the parsed servers one by one and return the first that connects, while the sentinel builder
 * needs every master to connect. Failed clients and connections are released through null-tolerant
 * shutdown helpers that log and swallow any error.
 */
package com.sf.framework.cacheproxy.redis.shard;

import com.sf.framework.cacheproxy.CPException;
import com.sf.framework.cacheproxy.redis.IRedisShard;
import com.sf.framework.cacheproxy.redis.RedisConfig;
import com.sf.framework.cacheproxy.redis.RedisNode;
import com.sf.framework.cacheproxy.serial.CacheCodec;
import com.sf.framework.cacheproxy.utils.SentinelUtils;
import com.sf.framework.cacheproxy.utils.Utils;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.internal.HostAndPort;
import io.netty.util.internal.StringUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisShardFactory {

    /**
     * Shared codec for String keys and byte-array values, also used by MutiRedisShard when it
     * opens connections for new masters.
     */
    public static final RedisCodec<String, byte[]> codec = new CacheCodec();
    private static final Logger log = LoggerFactory.getLogger(RedisShardFactory.class);

    public static IRedisShard build(RedisConfig rc) {
        switch (rc.getType()) {
            case REDIS:
                return new SingleRedisShard(buildSingleConnection(rc));
            default:
                return buildSentinelShard(rc);
        }
    }

    public static StatefulRedisClusterConnection<String, byte[]> buildClusterConnection(RedisConfig redisConfig) {
        // Servers are tried in listed order; the return inside the loop ends it at the first host
        // that connects.
        List<HostAndPort> hps = Utils.parseHostAndPort(redisConfig.getServers());
        // 连通性检查
        for (HostAndPort hp : hps) {
            RedisClusterClient redisClient = null;
            try {
                RedisURI.Builder builder = RedisURI.builder();
                builder.withTimeout(Duration.ofSeconds(redisConfig.getConnectTimeout()));
                if (!StringUtil.isNullOrEmpty(redisConfig.getPassword())) {
                    builder.withPassword(redisConfig.getPassword());
                }
                builder.withHost(hp.getHostText()).withPort(hp.getPort());
                redisClient = RedisClusterClient.create(builder.build());
                return redisClient.connect(codec);
            } catch (Exception e) {
                log.warn("connect redis error: " + hp.getHostText() + ":" + hp.getPort(), e);
                // redisClient is still null if building the URI failed, which shutdown tolerates;
                // the loop then moves on to the next host.
                shutdown(redisClient);
            }
        }
        // Reached only when every host failed or the server list parsed to nothing.
        throw new CPException("connect redis error: " + redisConfig.getServers());
    }

    /**
     * Same first-success loop as buildClusterConnection, but with a standalone RedisClient.
     */
    private static StatefulRedisConnection<String, byte[]> buildSingleConnection(RedisConfig rc) {
        List<HostAndPort> hps = Utils.parseHostAndPort(rc.getServers());
        // 连通性检查
        for (HostAndPort hp : hps) {
            RedisClient redisClient = null;
            try {
                RedisURI.Builder builder = RedisURI.builder();
                builder.withTimeout(Duration.ofSeconds(rc.getConnectTimeout()));
                if (!StringUtil.isNullOrEmpty(rc.getPassword())) {
                    builder.withPassword(rc.getPassword());
                }
                builder.withHost(hp.getHostText()).withPort(hp.getPort());
                redisClient = RedisClient.create(builder.build());
                return redisClient.connect(codec);
            } catch (Exception e) {
                log.warn("connect redis error: " + hp.getHostText() + ":" + hp.getPort(), e);
                shutdown(redisClient);
            }
        }
        throw new CPException("connect redis error: " + rc.getServers());
    }

    private static IRedisShard buildSentinelShard(RedisConfig rc) {
        List<RedisNode> nodes = new ArrayList<>();
        List<RedisClient> redisClients = new ArrayList<>();
        try {
            List<HostAndPort> sentinels = Utils.parseHostAndPort(rc.getServers());
            // Each key names one master, and each master gets its own client pointed at all the
            // sentinels.
            Collection<String> masters = SentinelUtils.fetchMasters(rc);
            for (String key : masters) {
                RedisURI.Builder builder = RedisURI.builder();
                builder.withTimeout(Duration.ofSeconds(rc.getConnectTimeout()));
                if (!StringUtil.isNullOrEmpty(rc.getPassword())) {
                    builder.withPassword(rc.getPassword());
                }

                String master = SentinelUtils.getMaster(key);
                builder.withSentinelMasterId(master);
                sentinels.forEach(hp -> builder.withSentinel(hp.getHostText(), hp.getPort()));

                RedisClient redisClient = RedisClient.create(builder.build());
                // The client is recorded before connect, so a client whose connect throws is still
                // shut down in the catch.
                redisClients.add(redisClient);
                StatefulRedisConnection<String, byte[]> connection = redisClient.connect(codec);
                nodes.add(new RedisNode(key, connection, redisClient));
            }
        } catch (Exception e) {
            // Connections are closed before their clients are shut down. Any failure aborts the
            // whole build, and none of the masters is kept.
            nodes.forEach(node -> shutdown(node.getConnection()));
            redisClients.forEach(client -> shutdown(client));
            throw new CPException("connect redis error: " + rc.getServers(),e);
        }
        return new MutiRedisShard(nodes, rc);
    }

    private static void shutdown(AbstractRedisClient redisClient) {
        if (redisClient != null) {
            exec(() -> redisClient.shutdown());
        }
    }

    private static void shutdown(AutoCloseable connection) {
        if (connection != null) {
            exec(() -> connection.close());
        }
    }

    /**
     * Errors during cleanup are logged by message only, so one failing close never stops the rest
     * of the cleanup.
     */
    private static void exec(Callable method) {
        try {
            method.call();
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    /**
     * Unlike Runnable, call may throw checked exceptions, which AutoCloseable.close declares.
     */
    interface Callable {
        void call() throws Exception;
    }
}
