/*
 * Maps keys to nodes on a consistent-hash ring of MurmurHash values. Each node takes 100 times its
 * weight ring points, hashed from its master name with the "~ip~port" part removed. Because of
 * that, a master keeps its positions when its address changes. remove recomputes the same points
 * to delete them.
 */
package com.sf.framework.cacheproxy.utils.hash;

import com.sf.framework.cacheproxy.shard.SentinelShard;
import com.sf.framework.cacheproxy.utils.SentinelUtils;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 一致性Hash
 * 
 *
 * @param <T>
 */
public class ConsistentHash<T extends Node> extends SentinelShard<T> {

	/** 虚拟节点数 */
	private static final int VIRTUAL_NODE_NUM = 100;

	private final SortedMap<Long, T> circle = new TreeMap<>();

	/** 哈希算法 */
	private Hashing hasher = new MurmurHash();

	public ConsistentHash(List<T> nodes) {
		for (T t : nodes) {
			add(t);
		}
	}

	/**
	 * 添加节点
	 * 
	 * @param t
	 */
	public void add(T t) {
		int nodeNum = getNodeNum(t);

		//同一个Master去掉IP后加上序号，产生多个虚拟节点
		for (int i = 0; i < nodeNum; i++) {
			circle.put(hasher.hash(SentinelUtils.getMaster(t.key()) + i), t);
		}
	}

	/**
	 * 移除节点
	 * 
	 * @param t
	 */
	public void remove(T t) {
		int nodeNum = getNodeNum(t);
		for (int i = 0; i < nodeNum; i++) {
			circle.remove(hasher.hash(SentinelUtils.getMaster(t.key()) + i));
		}
	}

	/** 获取Node即虚拟Node节点数 */
	private int getNodeNum(T t) {
		int weight = t.weight();
		// A weight of zero or below counts as 1, so weight 3 gives 300 points and weight 0 gives
		// 100.
		if (weight <= 0)
			weight = 1;
		return VIRTUAL_NODE_NUM * weight;
	}

	@Override
	public T get(String key) {
		if (circle.isEmpty()) {
			return null;
		}

		long hash = hasher.hash(key);
		if (!circle.containsKey(hash)) {
			SortedMap<Long, T> tailMap = circle.tailMap(hash);
			// A hash beyond the last point wraps around to the first point on the ring.
			hash = tailMap.isEmpty() ? circle.firstKey() : tailMap.firstKey();
		}
		return circle.get(hash);
	}
}
