/*
 * Routes keys across several sentinel-managed Redis masters and keeps that set of masters current.
 * The constructor stores the initial nodes, builds the key-to-node router and starts a Timer that
 * periodically asks the sentinels for the master list. When the list differs, only masters that
 * are new get fresh clients and connections, nodes still listed are carried over, and nodes no
 * longer listed are closed. The resulting list and router then replace the volatile fields that
 * getShard and getClients read.
 */
package com.sf.framework.cacheproxy.redis.shard;

import com.sf.framework.cacheproxy.redis.IRedisShard;
import com.sf.framework.cacheproxy.redis.RedisConfig;
import com.sf.framework.cacheproxy.redis.RedisNode;
import com.sf.framework.cacheproxy.shard.SentinelShard;
import com.sf.framework.cacheproxy.utils.SentinelUtils;
import com.sf.framework.cacheproxy.utils.Utils;
import com.sf.framework.cacheproxy.utils.hash.ConsistentHash;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.internal.HostAndPort;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MutiRedisShard implements IRedisShard {

    /**
     * Delay in milliseconds before the first monitor run, that is 10 seconds after construction.
     */
    private static final long delay = 10000;
    private static final Logger log = LoggerFactory.getLogger(MutiRedisShard.class);
    /**
     * Both fields are volatile so that request threads see the list and router published by the
     * Timer thread.
     */
    private volatile List<RedisNode> nodes;
    private volatile SentinelShard<RedisNode> shards;

    public MutiRedisShard(List<RedisNode> nodes, RedisConfig config) {
        this.nodes = nodes;
        setShard(config, nodes);
        // monitor master/slave changes, and rebuild connections
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Exceptions are logged and swallowed here, so a failed rebuild leaves the
                    // previous nodes in place and the timer keeps running.
                    monitorOrRebuild(config);
                } catch (Exception e) {
                    log.error("monitor redis error: ", e);
                }
            }
        }, delay, config.getShardMonitorPeriod() * 1000);
    }

    private void monitorOrRebuild(RedisConfig config) {
        List<RedisNode> oldNodes = getNodes();
        List<String> masters = oldNodes.stream().map(RedisNode::key).collect(Collectors.toList());
        Collection<String> newMasters = SentinelUtils.fetchMasters(config);
        // The comparison ignores order: old [b, a] and new [a, b] both join to "ab", so nothing is
        // rebuilt.
        if (masters.stream().sorted().collect(Collectors.joining())//排序后比较
                .equals(newMasters.stream().sorted().collect(Collectors.joining()))) {
            return;
        }

        resetNodesOnMasterChange(config, oldNodes, masters, newMasters);
    }

    private void resetNodesOnMasterChange(RedisConfig config, List<RedisNode> oldNodes, List<String> masters, Collection<String> newMasters) {
        // Keys already served by an old node are skipped, so their existing connections are reused
        // rather than reopened.
        List<String> diffMasters = newMasters.stream().filter(t -> !masters.contains(t)).collect(Collectors.toList());
        List<RedisNode> newNodes = new ArrayList<>();
        List<HostAndPort> sentinels = Utils.parseHostAndPort(config.getServers());
        for (String key : diffMasters) {
            RedisURI.Builder builder = RedisURI.builder();
            builder.withTimeout(Duration.ofSeconds(config.getConnectTimeout()));
            if (StringUtils.isNotEmpty(config.getPassword())) {
                builder.withPassword(config.getPassword());
            }

            String master = SentinelUtils.getMaster(key);
            builder.withSentinelMasterId(master);
            // Every configured sentinel is added, so the client can look up the current address of
            // this master name.
            sentinels.forEach(hp -> builder.withSentinel(hp.getHostText(), hp.getPort()));
            RedisClient redisClient = RedisClient.create(builder.build());
            try {
                StatefulRedisConnection<String, byte[]> connection = redisClient.connect(RedisShardFactory.codec);
                newNodes.add(new RedisNode(key, connection, redisClient));
            } catch (RuntimeException e) {
                // 连接失败：释放本轮已创建的客户端，下次监控时重试
                redisClient.shutdown();
                // This also shuts down the clients of nodes built earlier in this loop. The
                // rethrown exception reaches the timer task with nodes and shards still unchanged.
                newNodes.forEach(node -> node.getClient().shutdown());
                throw e;
            }
        }

        // Old nodes whose key is still listed are kept as they are and appended after the newly
        // created ones.
        List<RedisNode> joinNodes = oldNodes.stream().filter(t -> newMasters.contains(t.key())).collect(Collectors.toList());
        if (!joinNodes.isEmpty()) {
            newNodes.addAll(joinNodes);
        }
        // 删除那些已经不存在的节点
        shutDownRemovedClient(oldNodes, newMasters);

        log.info("replace redis shards: {}", newNodes.isEmpty() ? "empty" :
                newNodes.stream().map(RedisNode::key).collect(Collectors.joining(",")));
        // An empty master list still passes through here and publishes an empty node list.
        setNodes(newNodes);
        setShard(config, newNodes);
    }

    /**
     * 删除那些已经不存在的节点
     * @param oldNodes
     * @param newMasters
     */
    private void shutDownRemovedClient(List<RedisNode> oldNodes, Collection<String> newMasters) {
        List<RedisNode> removedNodes = oldNodes.stream().filter(t -> !newMasters.contains(t.key())).collect(Collectors.toList());
        removedNodes.forEach(removedNode -> {
            try {
                // A failure on one node is logged and the loop goes on with the rest.
                removedNode.getConnection().close();
                removedNode.getClient().shutdown();
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
        });
    }

    private void setShard(RedisConfig config, List<RedisNode> newNodes) {
        // Without a configured router, a new ConsistentHash is built over the list each time. A
        // configured router is reused and its node list is replaced in place.
        if (config.getSentinelShard() == null) {
            shards = new ConsistentHash<>(newNodes);
        } else {
            shards = config.getSentinelShard();
            shards.setNodeList(newNodes);
        }
    }

    public List<RedisNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<RedisNode> nodes) {
        this.nodes = nodes;
    }

    @Override
    public Optional<StatefulRedisConnection<String, byte[]>> getShard(String key) {
        RedisNode redisNode = shards.get(key);
        log.debug("key: [{}] send to master: [{}]", key, redisNode == null ? "nothing" : redisNode.key());
        // Empty when the router returns no node for the key.
        return redisNode == null ? Optional.empty() : Optional.ofNullable(redisNode.getConnection());
    }


    @Override
    public Optional<List<StatefulRedisConnection<String, byte[]>>> getClients() {
        // Collectors.toList never yields null, so the Optional is always present, possibly holding
        // an empty list.
        return Optional.ofNullable(nodes.stream().map(RedisNode::getConnection).collect(Collectors.toList()));
    }
}
