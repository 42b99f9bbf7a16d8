package com.prinerel.orion.config;

/**
 * 配置变更监听器
 */
public interface ConfigChangeListener {

	/**
	 * 配置变更时回调方法
	 * @param key
	 * @param previousValue
	 * @param currentValue
	 */
	void onChange(String key, String previousValue, String currentValue);

}
