package com.prinerel.orion.config;

/**
 * 增加额外配置的扩展接口<br>
 * 增加额外的几个根配置项获取，包括environment、runMode、applicationName<br>
 * 这里包括项目启动最基础的配置，是其他配置生效的基础，也是配置管理的基础<br>
 * 
 * 
 */
public interface ExtConfiguration extends Configuration {
	/**
	 * 允许用户自定义当没有配置时的默认值
	 * @param key 配置key
	 * @param defaultVal 默认值
	 * @return 配置值或者默认值，如包含值时返回配置值，否则返回默认值
	 * @throws ConfigurationException
	 */
	String getProperty(String key, String defaultVal) throws ConfigurationException;
	/**
	 * 获取环境标识
	 * @return
	 * @throws ConfigurationException
	 */
	String getEnvironment() throws ConfigurationException;

	/**
	 * 获取运行模式
	 * @return
	 * @throws ConfigurationException
	 */
	String getRunMode() throws ConfigurationException;

	/**
	 * 获取应用名称
	 * @return
	 * @throws ConfigurationException
	 */
	String getAppName() throws ConfigurationException;

}
