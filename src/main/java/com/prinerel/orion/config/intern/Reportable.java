package com.prinerel.orion.config.intern;

/**
 * <pre>
 * 可上报的接口
 * </pre>
 * 
 */
public interface Reportable {

	/**
	 * 停止上报
	 */
	void noreport();
}
