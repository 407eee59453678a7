/*
 * Bundles one Redis connection and its RedisClient under a string key as a Node, reporting a
 * weight of 1 for every instance.
 */
package com.sf.framework.cacheproxy.redis;

import com.sf.framework.cacheproxy.utils.hash.Node;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

/**
 * 分片中的Redis节点，权重固定为1
 */
public class RedisNode implements Node {

    private String key;

    private StatefulRedisConnection<String, byte[]> connection;

    /**
     * Stored with the connection and exposed only through getClient.
     */
    private RedisClient client;

    public RedisNode(String key, StatefulRedisConnection<String, byte[]> connection, RedisClient client) {
        this.key = key;
        this.connection = connection;
        this.client = client;
    }

    /**
     * A constant, so a weight cannot be set per node.
     */
    @Override
    public int weight() {
        return 1;
    }

    @Override
    public String key() {
        return key;
    }

    public StatefulRedisConnection<String, byte[]> getConnection() {
        return connection;
    }

    public RedisClient getClient() {
        return client;
    }
}
