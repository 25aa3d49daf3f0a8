package com.gp.bind;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.reflect.ClassPath;
import com.gp.bind.asm.BindKey;
import com.gp.common.Services;
import com.gp.exception.AbnormalException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The container of the beans: creates the {@link BindComponent} classes of the scanned packages,
 * fills their {@link BindAutowired} fields and registers them.
 */
public class BindScanner {

    static Logger LOGGER = LoggerFactory.getLogger(BindScanner.class);

    private static final BindScanner INSTANCE = new BindScanner();

    private final Map<BindKey, Object> beans = Maps.newLinkedHashMap();

    private BindScanner() {}

    public static BindScanner instance() {
        return INSTANCE;
    }

    /**
     * Creates the components of the packages in rising priority, so a bean is registered before
     * the ones of higher priority that have it injected. A class registered already is skipped.
     */
    public synchronized void scan(String... packages) {
        List<Class<?>> components = Lists.newArrayList();
        try {
            ClassPath classpath = ClassPath.from(getClass().getClassLoader());
            for (String pkg : packages) {
                for (ClassPath.ClassInfo classInfo : classpath.getTopLevelClassesRecursive(pkg)) {
                    Class<?> clazz;
                    try {
                        clazz = classInfo.load();
                    } catch (LinkageError e) {
                        LOGGER.debug("fail to load class: {}", classInfo.getName());
                        continue;
                    }
                    if (clazz.isAnnotationPresent(BindComponent.class) && !clazz.isInterface()
                            && !Modifier.isAbstract(clazz.getModifiers()) && !components.contains(clazz)) {
                        components.add(clazz);
                    }
                }
            }
        } catch (IOException e) {
            throw new AbnormalException(e);
        }
        components.sort(Comparator.comparingInt(BindScanner::priority).thenComparing(Class::getName));
        for (Class<?> clazz : components) {
            BindKey key = new BindKey(clazz.getName(), clazz.getSimpleName());
            if (beans.containsKey(key)) {
                continue;
            }
            LOGGER.debug("create bean: {}", key);
            beans.put(key, newBean(clazz));
        }
    }

    private static int priority(Class<?> clazz) {
        int priority = clazz.getAnnotation(BindComponent.class).priority();
        return priority < 0 ? Services.calcPriority(clazz) : priority;
    }

    /**
     * The bean registered under the class name, else the first registered one of the type.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getBean(Class<T> clazz) {
        for (Map.Entry<BindKey, Object> entry : beans.entrySet()) {
            if (clazz.getName().equals(entry.getKey().getClassName())) {
                return (T) entry.getValue();
            }
        }
        for (Object bean : beans.values()) {
            if (clazz.isInstance(bean)) {
                return (T) bean;
            }
        }
        return null;
    }

    public synchronized void setBean(BindKey key, Object bean) {
        beans.put(key, bean);
    }

    /**
     * A new instance of the class with its fields injected; it is not registered.
     */
    public <T> T newBean(Class<T> clazz) {
        T bean;
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AbnormalException(e);
        }
        inject(bean);
        return bean;
    }

    /**
     * Fills the {@link BindAutowired} fields of the bean and its superclasses with the registered
     * beans of their types; a field without such a bean is left as it is.
     */
    private void inject(Object bean) {
        for (Class<?> clazz = bean.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (!field.isAnnotationPresent(BindAutowired.class)) {
                    continue;
                }
                Object value = getBean(field.getType());
                if (null == value) {
                    LOGGER.warn("no bean of {} to inject {}.{}", field.getType().getName(), clazz.getName(), field.getName());
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(bean, value);
                } catch (IllegalAccessException e) {
                    throw new AbnormalException(e);
                }
            }
        }
    }
}
