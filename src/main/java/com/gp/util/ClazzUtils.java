package com.gp.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Class reflection helpers.
 */
public class ClazzUtils {

	private ClazzUtils() {}

	/**
	 * Walks up the superclasses of clazz and returns the first generic supertype whose raw type is
	 * target, e.g. ActionSupport&lt;R, P&gt;; null when none is found.
	 */
	public static Type getSuperGenericType(Class<?> clazz, Class<?> target) {
		Class<?> current = clazz;
		while (null != current && current != Object.class) {
			Type type = current.getGenericSuperclass();
			if (type instanceof ParameterizedType
					&& ((ParameterizedType) type).getRawType() == target) {
				return type;
			}
			current = current.getSuperclass();
		}
		return null;
	}
}
