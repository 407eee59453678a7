/*
 * Holds a Redis Cluster connection and swaps it when DNS resolution of the configured servers
 * changes. The constructor resolves each configured host and port into an "ip~port" set. It then
 * starts a Timer that re-resolves them at the configured period and compares the result against
 * the stored set. When a new address appears, a fresh connection is built through
 * RedisShardFactory, and the field and the set are replaced before the old connection is closed.
 * Callers read whichever connection is current through getConnection.
 */
package com.sf.framework.cacheproxy.redis.shard;

import com.sf.framework.cacheproxy.redis.RedisConfig;
import com.sf.framework.cacheproxy.utils.Utils;

import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.internal.HostAndPort;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterRedisShard {
    private static Logger logger = LoggerFactory.getLogger(ClusterRedisShard.class);

    private StatefulRedisClusterConnection<String, byte[]> clusterConnection;
    private Set<String> ipSets;


    public ClusterRedisShard(StatefulRedisClusterConnection<String, byte[]> clusterConnection, RedisConfig config) {
        this.clusterConnection = clusterConnection;
        ipSets = getIPSets(config.getServers());

        // The first run fires 5 ms after construction; the period is configured in seconds, so a
        // value of 30 gives 30000 ms between checks.
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    Set<String> currentIpSets = getIPSets(config.getServers());
                    //ip发生变更
                    if (isChange(ipSets, currentIpSets)) {
                        logger.warn("dns change,ipSets:{},currentIpSets:{}", ipSets, currentIpSets);
                        // 新连接建好后再替换、关闭旧连接；建连失败时保留旧连接和旧地址，下次重试
                        StatefulRedisClusterConnection<String, byte[]> oldConnection = ClusterRedisShard.this.clusterConnection;
                        // If building throws, the catch below logs it with neither the field nor
                        // ipSets changed, so the next tick sees the same difference and tries
                        // again.
                        ClusterRedisShard.this.clusterConnection = RedisShardFactory.buildClusterConnection(config);
                        ipSets = currentIpSets;
                        oldConnection.close();
                    }
                } catch (Exception e) {
                    logger.error("monitor redis error: ", e);
                }
            }
        }, 5, config.getClusterMonitorPeriod() * 1000);
        logger.info("clusterMonitorPeriod:{}", config.getClusterMonitorPeriod());
    }

    private Set<String> getIPSets(String servers) {
        List<HostAndPort> hostAndPorts = Utils.parseHostAndPort(servers);
        Set<String> currentIpSets = new HashSet<>();
        for (HostAndPort hp : hostAndPorts) {
            // For example, a host that resolves to address X on port 6379 becomes "X~6379"; hosts
            // resolving to the same address and port collapse into one entry.
            currentIpSets.add(Utils.getIPByName(hp.hostText) + "~" + hp.port);
        }
        return currentIpSets;
    }

    /**
     * Only an entry present in the current set but absent from the stored set counts. An address
     * that merely disappears, or an empty entry, gives false.
     */
    private boolean isChange(Set<String> ipSets, Set<String> currentIpSets) {
        boolean isChange = false;
        for (String currentIpSet : currentIpSets) {
            if (!currentIpSet.isEmpty()) {
                if (!ipSets.contains(currentIpSet)) {
                    isChange = true;
                    break;
                }
            }
        }
        return isChange;
    }

    public Optional<StatefulRedisClusterConnection<String, byte[]>> getConnection() {
        // The Optional lets callers handle a null connection passed to the constructor.
        return Optional.ofNullable(clusterConnection);
    }
}
