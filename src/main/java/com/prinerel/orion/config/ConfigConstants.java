package com.prinerel.orion.config;

/**
 * <pre>
 * 配置常量，包括环境常量，cdata常量，根配置常量等
 * </pre>
 * 
 */
public interface ConfigConstants {
	// ==========根配置常量，优先级：jvm系统属性 > runtime配置 > 应用配置文件
	/**  根环境配置 */
	public final static String CONFIG_ENV = "environment";
	/**  根运行模式 */
	public final static String CONFIG_RUNMODE = "runMode";
	/**  应用名称 */
	public final static String CONFIG_APPNAME = "applicationName";
	/**  配置中心信息上报地址，需要部署配置中心 */
	public final static String CONFIG_REPORT_URL = "configReportUrl";
	// ==========内部配置key指
	/**  允许应用程序从application的附加配置文件(classpath:/pyxis-config.properties,classpath:/application.properties)读取配置值 */
	public final static String INTERN_CONFIG_OVERRIDE = "config.override";
	/**  强制启动上报线程 */
	public final static String INTERN_CONFIG_REPORT = "config.report";

	// ==========环境常量
	/**  离线模式 */
	public final static String OFFLINE_MODE = "offline";
	/**  在线模式 */
	public final static String ONLINE_MODE = "online";
	/**  环境-开发，开发机缺省runtime.properties时的默认环境 */
	public final static String ENV_DEV = "dev";

	// ==========文件资源常量
	/**  classpath资源文件前缀 */
	public final static String CLASSPATH_PREFIX = "classpath:";

	// ==========CDATA常量
	/**  开始标签 */
	public final static String CDATA_PREFIX = "<![CDATA[";
	/**  开始标签替代字符 */
	public final static String CDATA_PREFIX_SUBST = "CDATA_START";
	/**  结束标签 */
	public final static String CDATA_SUFFIX = "]]>";
	/**  结束标签替代字符 */
	public final static String CDATA_SUFFIX_SUBST = "CDATA_END";
}
