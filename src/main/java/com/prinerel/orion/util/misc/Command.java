package com.prinerel.orion.util.misc;

/**
 * <pre>
 * 命令对象，封装一次可执行的操作
 * </pre>
 * 
 */
public interface Command {

	/**
	 * 执行命令
	 * @throws Exception
	 */
	void execute() throws Exception;
}
