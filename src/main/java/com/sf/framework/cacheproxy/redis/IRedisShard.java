package com.sf.framework.cacheproxy.redis;

import io.lettuce.core.api.StatefulRedisConnection;

import java.util.List;
import java.util.Optional;

/**
 * redis和集群的分片选择器
 */

public interface IRedisShard {

    /**
     * 根据key选择Redis服务器
     *
     * @param key key字符串
     * @return Redis连接
     */
    Optional<StatefulRedisConnection<String, byte[]>> getShard(String key);

    /**
     * 获取所有Redis连接
     *
     * @return Redis连接列表
     */
    Optional<List<StatefulRedisConnection<String, byte[]>>> getClients();
}
