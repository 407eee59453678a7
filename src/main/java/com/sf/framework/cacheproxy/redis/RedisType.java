package com.sf.framework.cacheproxy.redis;

/**
 * Redis类型
 *
 */
public enum RedisType {
    /**
     * 四段式:host:port:timeout:password 读写通过hashcode标注对应节点
     */
    REDIS,
    /**
     * 哨兵模式(master自动选择) 配置样例: "masters": "master1","master2",
     * "servers": "203.0.113.10:26379:3000:password","203.0.113.10:26379:3000:password"
     */
    SENTINEL,
    /**
     * 集群模式 配置样例: "ipport": "203.0.113.20:7000:3000:password","203.0.113.20:7001:3000:password"
     * 如果只设置一个IP地址，Lettuce会自动分析集群主从节点信息
     */
    CLUSTER;
}
