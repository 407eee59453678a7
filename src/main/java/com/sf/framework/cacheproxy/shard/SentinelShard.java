package com.sf.framework.cacheproxy.shard;

import com.sf.framework.cacheproxy.utils.hash.Node;

import java.util.List;

/**
 * 获取Node基类
 * 
 *
 * @param <T>
 */
public abstract class SentinelShard<T extends Node> {

	protected List<T> nodeList;

	/**
	 * 设置节点
	 * 
	 * @param nodeList
	 */
	public void setNodeList(List<T> nodeList) {
		// Keeps the given list itself, not a copy, so later changes to it show here.
		this.nodeList = nodeList;
	}

	/**
	 * 根据KEY获取NODE
	 * 
	 * @param key
	 * @return
	 */
	public abstract T get(String key);

}
