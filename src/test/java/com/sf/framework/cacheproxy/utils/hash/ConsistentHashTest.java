/*
 * Checks ConsistentHash routing. A key maps to the same node on every lookup, and 1000 keys split
 * so that each of two equal nodes gets more than 300. A master keeps its keys when only the
 * address part of its key changes. A higher weight raises a node's share, while weight 0 still
 * receives keys. An empty ring returns null.
 */
package com.sf.framework.cacheproxy.utils.hash;

import com.sf.framework.cacheproxy.utils.SentinelUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class ConsistentHashTest {

    private static Node node(String key, int weight) {
        // A minimal Node with a fixed weight and key, so that placement depends only on those two
        // values.
        return new Node() {
            public int weight() {
                return weight;
            }

            public String key() {
                return key;
            }
        };
    }

    /** 每个节点分到的key数 */
    private static Map<String, Integer> spread(ConsistentHash<Node> hash) {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < 1000; i++) {
            // Counts keys per node key; a node that gets no key is absent from the map, so
            // counts.get on it would return null and fail on unboxing.
            counts.merge(hash.get("key" + i).key(), 1, Integer::sum);
        }
        return counts;
    }

    @Test
    public void sameKeySameNodeAndSpread() {
        Node m1 = node("m1~127.0.0.1~7001", 1), m2 = node("m2~127.0.0.1~7002", 1);
        ConsistentHash<Node> hash = new ConsistentHash<>(Arrays.asList(m1, m2));
        // 同一master换了地址，key的落点不变
        ConsistentHash<Node> moved = new ConsistentHash<>(Arrays.asList(node("m1~127.0.0.1~7003", 1), m2));
        for (int i = 0; i < 1000; i++) {
            Node n = hash.get("key" + i);
            assertSame(n, hash.get("key" + i));
            // m1 moved from port 7001 to 7003, and only master names are compared, so placement
            // has to follow the name before "~" and not the address.
            assertEquals(SentinelUtils.getMaster(n.key()), SentinelUtils.getMaster(moved.get("key" + i).key()));
        }
        Map<String, Integer> counts = spread(hash);
        assertTrue(counts.toString(), counts.get(m1.key()) > 300 && counts.get(m2.key()) > 300);
    }

    @Test
    public void weightMultipliesShare() {
        ConsistentHash<Node> hash = new ConsistentHash<>(Arrays.asList(node("a", 3), node("b", 1), node("c", 0)));
        Map<String, Integer> counts = spread(hash);
        // With weights 3 and 1, a must get more than twice as many keys as b, and c with weight 0
        // must still get at least one.
        assertTrue(counts.toString(), counts.get("a") > 2 * counts.get("b"));
        assertTrue(counts.toString(), counts.get("c") > 0);
    }

    @Test
    public void emptyRingHasNoNode() {
        Node only = node("m1", 1);
        ConsistentHash<Node> hash = new ConsistentHash<>(Collections.singletonList(only));
        assertSame(only, hash.get("k"));
        // Removing the only node empties the ring, and lookup then returns null, the same as for a
        // ring built from an empty list.
        hash.remove(only);
        assertNull(hash.get("k"));
        assertNull(new ConsistentHash<Node>(Collections.<Node>emptyList()).get("k"));
    }
}
