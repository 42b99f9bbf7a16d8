package com.prinerel.orion.config.intern;

import com.prinerel.orion.util.misc.Command;

/**
 * <pre>
 * 向配置中心注册配置项的命令对象
 * </pre>
 * 
 */
public interface ConfigReporter extends Command {

	/**
	 * 记录注册的配置key值
	 * @param configKey
	 */
	void putReportKey(String configKey);
}
