/*
 * Immutable holder for a single value, which may be null.
 */
package com.prinerel.orion.util.misc;

/**
 * <pre>
 * 值的引用，可持有null值
 * </pre>
 * 
 */
public class Reference<T> {
	private final T value;

	public Reference(T value) {
		this.value = value;
	}

	public T get() {
		return this.value;
	}
}
