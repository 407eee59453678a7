/*
 * Serves a single standalone Redis connection: every key maps to that same connection, and the
 * client list holds only it.
 */
package com.sf.framework.cacheproxy.redis.shard;

import com.sf.framework.cacheproxy.redis.IRedisShard;

import io.lettuce.core.api.StatefulRedisConnection;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

class SingleRedisShard implements IRedisShard {

    private StatefulRedisConnection<String, byte[]> connection;

    public SingleRedisShard(StatefulRedisConnection<String, byte[]> connection) {
        this.connection = connection;
    }

    @Override
    public Optional<StatefulRedisConnection<String, byte[]>> getShard(String key) {
        return Optional.ofNullable(connection);
    }

    @Override
    public Optional<List<StatefulRedisConnection<String, byte[]>>> getClients() {
        // singletonList never returns null, so this Optional is always present even when the
        // connection itself is null.
        return Optional.ofNullable(Collections.singletonList(connection));
    }
}
