package com.prinerel.orion.util.io;

import java.io.InputStream;

/**
 * <pre>
 * classpath资源加载工具
 * </pre>
 * 
 */
public class ClassLoaderUtils {

	/**
	 * 从classpath读取资源，先用线程上下文类加载器，再用调用类的类加载器
	 * @param resourceName 资源名，以"/"开头表示classpath根路径
	 * @param callingClass 调用类
	 * @return 资源输入流，不存在时返回null
	 */
	public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
		// A ClassLoader takes names relative to the root, without the leading slash.
		String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		InputStream inputStream = contextLoader != null ? contextLoader.getResourceAsStream(name) : null;
		return inputStream != null ? inputStream : callingClass.getClassLoader().getResourceAsStream(name);
	}
}
