/*
 * Unchecked exception raised when configuration is missing or fails to load, carrying a message
 * and optionally the underlying cause.
 */
package com.prinerel.orion.config;

/**
 * <pre>
 * 配置异常，配置缺失或加载失败时抛出
 * </pre>
 * 
 */
public class ConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
