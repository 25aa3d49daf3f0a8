package com.gp.info;

import com.gp.bean.BeanAccessor;

import java.io.Serializable;

/**
 * Base of the info beans; a property is named by its column label in snake_case or by its bean
 * name in camelCase.
 */
public class BaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sets the bean property of the name, e.g. "modify_time" sets modifyTime.
     */
    public void setBaseProperty(String name, Object value) {
        BeanAccessor.getBeanMeta(getClass()).getBeanProxy().setProperty(this, name, value);
    }
}
