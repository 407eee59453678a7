/*
 * Collects Redis connection settings from buildConfig through chained setters, and build passes
 * this object to a new RedisCache. Defaults are SENTINEL type, ttl 86400, both monitor periods 60
 * and connect timeout 10. setMasters and setPassword adjust what they store, as noted below.
 * setShardMonitorPeriod, setClusterMonitorPeriod, setConnectTimeout and the serializer, monitor
 * and shard setters return void, so a fluent chain must end before any of them.
 */
package com.sf.framework.cacheproxy.redis;

import com.sf.framework.cacheproxy.serial.ICacheSerialize;
import com.sf.framework.cacheproxy.shard.SentinelShard;

/**
 * Redis配置类
 *
 * @see RedisType
 * @see IRedisShard
 */
public class RedisConfig {
    private String servers; // Redis地址
    private String masters;// redis cluster 模式时无需设置此值。
    /**
     * setMasters can overwrite this after setType. For example, setType(CLUSTER).setMasters("m")
     * ends as SENTINEL, so call order matters.
     */
    private RedisType type = RedisType.SENTINEL; // Redis类型
    private int ttl = 86400;// 过期时间
    private String password; // 密码
    private int shardMonitorPeriod = 60;// HASH分片模式下监控服务器状态时间间隔
    private int clusterMonitorPeriod = 60; // 集群监控时间间隔
    private int connectTimeout = 10; // 连接超时时间
    private ICacheSerialize<Object> serialize; // 序列化对象
    private MonitorConfig monitorConfig; //监控信息
    private SentinelShard<RedisNode> sentinelShard;

    public SentinelShard<RedisNode> getSentinelShard() {
        return sentinelShard;
    }

    public void setSentinelShard(SentinelShard<RedisNode> sentinelShard) {
        this.sentinelShard = sentinelShard;
    }

    public ICacheSerialize<Object> getSerialize() {
        return serialize;
    }

    public void setSerialize(ICacheSerialize<Object> serialize) {
        this.serialize = serialize;
    }

    public MonitorConfig getMonitorConfig() {
        return monitorConfig;
    }

    public void setMonitorConfig(MonitorConfig monitorConfig) {
        this.monitorConfig = monitorConfig;
    }


    /**
     * Same as new RedisConfig(), with every field at its default.
     */
    public static RedisConfig buildConfig() {
        return new RedisConfig();
    }

    public String getServers() {
        return servers;
    }

    public RedisConfig setServers(String servers) {
        this.servers = servers;
        return this;
    }

    public String getMasters() {
        return masters;
    }

    /**
     * 设置哨兵的master，非空时类型切换为哨兵模式
     *
     * @param masters master名称
     * @return 当前配置
     */
    public RedisConfig setMasters(String masters) {
        this.masters = masters;
        // Null or "" is still stored in masters but leaves the type unchanged.
        if (masters != null && masters.length() > 0) {
            this.type = RedisType.SENTINEL;
        }
        return this;
    }

    public RedisType getType() {
        return type;
    }

    public RedisConfig setType(RedisType type) {
        this.type = type;
        return this;
    }

    public int getTtl() {
        return ttl;
    }

    public RedisConfig setTtl(int ttl) {
        this.ttl = ttl;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public RedisConfig setPassword(String password) {
        if (password != null) {
            // Trims first, so "  " and " NULL " both become null, and any other value is stored
            // trimmed.
            password = password.trim();
            if (password.length() == 0 || "null".equalsIgnoreCase(password)) {
                password = null;
            }
        }
        this.password = password;
        return this;
    }


    public int getShardMonitorPeriod() {
        return shardMonitorPeriod;
    }

    /**
     * 设置hash模式下监控服务器状态时间间隔
     *
     * @param shardMonitorPeriod 时间间隔
     */
    public void setShardMonitorPeriod(int shardMonitorPeriod) {
        this.shardMonitorPeriod = shardMonitorPeriod;
    }

    public int getClusterMonitorPeriod() {
        return clusterMonitorPeriod;
    }

    public void setClusterMonitorPeriod(int clusterMonitorPeriod) {
        this.clusterMonitorPeriod = clusterMonitorPeriod;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
    /**
     * Each call creates a separate RedisCache from this same config object.
     */
    public RedisCache build() {
        return new RedisCache(this);
    }
}
