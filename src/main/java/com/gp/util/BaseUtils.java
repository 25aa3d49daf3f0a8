package com.gp.util;

import java.util.Collection;

/**
 * Small helpers shared by the services.
 */
public class BaseUtils {

	private BaseUtils() {}

	/**
	 * Adds first and then every one of rest, nulls included; a null rest array adds nothing more.
	 */
	@SafeVarargs
	public static <T> void addAll(Collection<? super T> collection, T first, T... rest) {
		collection.add(first);
		if (null != rest) {
			for (T item : rest) {
				collection.add(item);
			}
		}
	}
}
