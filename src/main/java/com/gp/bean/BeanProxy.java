package com.gp.bean;

import com.gp.exception.AbnormalException;
import com.gp.info.InfoCopier;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes the properties of a bean through its getters and setters.
 */
public class BeanProxy {

    private final BeanMeta meta;

    BeanProxy(BeanMeta meta) {
        this.meta = meta;
    }

    /**
     * The value of the property, named in snake_case or camelCase.
     */
    public Object getProperty(Object bean, String name) {
        Method getter = meta.getProperty(name).getReadMethod();
        if (null == getter) {
            throw new AbnormalException("no getter of {} in {}", name, meta.getBeanClass().getName());
        }
        try {
            return getter.invoke(bean);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new AbnormalException(e);
        }
    }

    /**
     * Sets the property, named in snake_case or camelCase; a plain value is cast to the property
     * type first, and null leaves a primitive property as it is.
     */
    public void setProperty(Object bean, String name, Object value) {
        PropertyDescriptor pd = meta.getProperty(name);
        Method setter = pd.getWriteMethod();
        if (null == setter) {
            throw new AbnormalException("no setter of {} in {}", name, meta.getBeanClass().getName());
        }
        Class<?> type = pd.getPropertyType();
        if (null == value && type.isPrimitive()) {
            return;
        }
        if (InfoCopier.VALUE_CLASSES.contains(type)) {
            value = InfoCopier.cast(value, type);
        }
        try {
            setter.invoke(bean, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new AbnormalException(e);
        }
    }
}
