package com.sf.framework.cacheproxy.utils.hash;

/**
 * 虚拟节点接口
 * 
 *
 */
public interface Node {

	/**
	 * 对key加权重
	 * 
	 * @return
	 */
	int weight();

	/**
	 * 获取Master
	 * 
	 * @return
	 */
	String key();
}
