/*
 * Adds a cache name to the inherited RedisFigure monitoring fields, and the constructor rejects a
 * name already used by an earlier instance.
 */
package com.sf.framework.cacheproxy.redis;

import com.sf.framework.cacheproxy.CPException;

import java.util.HashSet;
import java.util.Set;

/**
 * 监控信息配置信息
 *
 */
public class MonitorConfig extends RedisFigure{
    /**
     * Static and never cleared, so a name stays taken for as long as this class stays loaded.
     */
    private static Set<String> cacheNames = new HashSet<>();

    private String redisCacheName;

    public MonitorConfig(String redisCacheName) {
        // A second new MonitorConfig("a") throws CPException before anything is stored.
        if (cacheNames.contains(redisCacheName)) {
            throw new CPException("redis name:" + redisCacheName + " has existed!");
        }
        cacheNames.add(redisCacheName);
        this.redisCacheName = redisCacheName;
    }

    public String getRedisCacheName() {
        return redisCacheName;
    }
}
