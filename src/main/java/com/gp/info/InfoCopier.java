package com.gp.info;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Primitives;
import com.gp.exception.AbnormalException;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Set;

/**
 * Casts of the plain values that info properties hold.
 */
public class InfoCopier {

    private InfoCopier() {}

    /**
     * The value classes an info property may hold.
     */
    public static final Set<Class<?>> VALUE_CLASSES = ImmutableSet.of(
            String.class, Date.class, Timestamp.class,
            Integer.class, Long.class, Short.class, Byte.class, Float.class, Double.class, Boolean.class,
            int.class, long.class, short.class, byte.class, float.class, double.class, boolean.class);

    /**
     * Null stays null and a value of the type is kept; any value goes to String by String.valueOf,
     * a String is parsed to a number or boolean (a blank one gives null), and a number becomes the
     * other number type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value, Class<T> clazz) {
        if (null == value) {
            return null;
        }
        Class<?> type = Primitives.wrap(clazz);
        if (type.isInstance(value)) {
            return (T) value;
        }
        if (type == String.class) {
            return (T) String.valueOf(value);
        }
        if (value instanceof String) {
            String str = ((String) value).trim();
            if (Strings.isNullOrEmpty(str)) {
                return null;
            }
            if (type == Boolean.class) {
                return (T) Boolean.valueOf(str);
            }
            if (type == Integer.class) return (T) Integer.valueOf(str);
            if (type == Long.class) return (T) Long.valueOf(str);
            if (type == Short.class) return (T) Short.valueOf(str);
            if (type == Byte.class) return (T) Byte.valueOf(str);
            if (type == Float.class) return (T) Float.valueOf(str);
            if (type == Double.class) return (T) Double.valueOf(str);
        }
        if (value instanceof Number) {
            Number num = (Number) value;
            if (type == Integer.class) return (T) Integer.valueOf(num.intValue());
            if (type == Long.class) return (T) Long.valueOf(num.longValue());
            if (type == Short.class) return (T) Short.valueOf(num.shortValue());
            if (type == Byte.class) return (T) Byte.valueOf(num.byteValue());
            if (type == Float.class) return (T) Float.valueOf(num.floatValue());
            if (type == Double.class) return (T) Double.valueOf(num.doubleValue());
        }
        throw new AbnormalException("fail to cast {} to {}", value.getClass().getName(), clazz.getName());
    }
}
