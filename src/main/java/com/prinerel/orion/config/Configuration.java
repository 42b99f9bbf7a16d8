package com.prinerel.orion.config;

/**
 * <pre>
 * 配置管理，获取配置信息、更新和监听
 * </pre>
 * 
 */
public interface Configuration {

	/**
	 * 获取配置属性
	 * @param key
	 * @return
	 * @throws ConfigurationException
	 */
	String getProperty(String key) throws ConfigurationException;

	/**
	 * 增加配置变更监听
	 * @param listener
	 */
	Configuration addChangeListener(ConfigChangeListener listener);

}
