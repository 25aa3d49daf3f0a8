package com.gp.bean;

import com.google.common.collect.Maps;
import com.gp.exception.AbnormalException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The properties of a bean class, found by a snake_case or camelCase name.
 */
public class BeanMeta {

    private final Class<?> beanClass;

    /**
     * key: the name lower-cased without '_', e.g. "modifytime"
     */
    private final Map<String, PropertyDescriptor> properties = Maps.newLinkedHashMap();

    private final BeanProxy beanProxy;

    BeanMeta(Class<?> beanClass) {
        this.beanClass = beanClass;
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
                properties.put(keyOf(pd.getName()), pd);
            }
        } catch (IntrospectionException e) {
            throw new AbnormalException(e);
        }
        this.beanProxy = new BeanProxy(this);
    }

    private static String keyOf(String name) {
        return name.replace("_", "").toLowerCase();
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public BeanProxy getBeanProxy() {
        return beanProxy;
    }

    /**
     * The descriptor of the name, e.g. "modify_time" or "modifyTime"; fails on an unknown name.
     */
    PropertyDescriptor getProperty(String name) {
        PropertyDescriptor pd = null == name ? null : properties.get(keyOf(name));
        if (null == pd) {
            throw new AbnormalException("no property {} in {}", name, beanClass.getName());
        }
        return pd;
    }

    /**
     * The camelCase bean name of the property of a snake_case or camelCase name.
     */
    public String getPropertyName(String name) {
        return getProperty(name).getName();
    }

    /**
     * The names of the properties that have both a getter and a setter.
     */
    public List<String> getPropertyNames() {
        return properties.values().stream()
                .filter(pd -> null != pd.getReadMethod() && null != pd.getWriteMethod())
                .map(PropertyDescriptor::getName).collect(Collectors.toList());
    }
}
