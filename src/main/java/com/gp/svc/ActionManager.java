/*
 * Keeps one process-wide registry of actions, linkers and inject callbacks in three hash maps on a
 * private singleton, reached only through static methods. Actions and linkers are stored under the
 * given name and also under their class name, so they can be found either by alias or by Class.
 * Injects are stored only under the given name. newAction and newLinker create fresh instances
 * through BindScanner, and when an instance was already stored under the class name they put that
 * earlier instance back afterwards.
 */
package com.gp.svc;

import com.google.common.collect.Maps;
import com.gp.bind.BindScanner;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionManager {
    static Logger LOGGER = LoggerFactory.getLogger(ActionManager.class);
    
    private static final ActionManager singleton = new ActionManager();
    private final Map<String, ActionSupport<?, ?>> actionMap = Maps.newHashMap();
    private final Map<String, LinkerSupport<?, ?>> linkerMap = Maps.newHashMap();
    private final Map<String, ActionSupport.Inject> injectMap = Maps.newHashMap();
    
    private ActionManager() {}
    
    public static void register(String name, ActionSupport<?, ?> action) {
        LOGGER.debug("Trying to register action: {}", name);
        // The entry is stored under both keys. When name equals the class name, the second put
        // overwrites the same entry. A later registration under either key replaces the earlier
        // one.
        singleton.actionMap.put(name, action);
        name = action.getClass().getName();
        singleton.actionMap.put(name, action);
    }
    
    public static void register(ActionSupport<?, ?> action) {
        // With no alias the class name serves as the name, so both puts write to a single key.
        String name = action.getClass().getName();
        register(name, action);
    }
    
    public static void register(String name, LinkerSupport<?, ?> linker) {
        LOGGER.debug("Trying to register action: {}", name);
        singleton.linkerMap.put(name, linker);
        name = linker.getClass().getName();
        singleton.linkerMap.put(name, linker);
    }
    
    public static void register(LinkerSupport<?, ?> linker) {
        String name = linker.getClass().getName();
        register(name, linker);
    }
    
    /**
     * Function and consumer injects share one map, so two injects with the same name replace each
     * other whatever their kind.
     */
    public static void register(String name, ActionSupport.InjectFunction injectFunc) {
        singleton.injectMap.put(name, injectFunc);
    }
    
    public static void register(String name, ActionSupport.InjectConsumer injectCons) {
        singleton.injectMap.put(name, injectCons);
    }
    
    public static ActionSupport.Inject getInject(String name) {
        return singleton.injectMap.get(name);
    }
    
    public static ActionSupport<?, ?> getAction(String name) {
        return singleton.actionMap.get(name);
    }
    
    /**
     * The lookup is by clazz.getName(), so it finds an instance whose runtime class is exactly
     * clazz, or one registered under that class name as an alias; the cast is unchecked.
     */
    public static <T extends LinkerSupport> T getLinker(Class<T> clazz) {
        String name = clazz.getName();
        return (T) singleton.linkerMap.get(name);
    }
    
    public static <T extends LinkerSupport> T newLinker(Class<T> clazz) {
        String name = clazz.getName();
        T old = (T) singleton.linkerMap.get(name);
        // old is read before newBean runs and registered again afterwards. Any entry written under
        // the class name while the bean was being created is therefore replaced by the earlier
        // instance, and the returned bean is not the one stored there.
        T linker = BindScanner.instance().newBean(clazz);
        if (null != old) register(name, old);
        return linker;
    }
    
    public static LinkerSupport<?, ?> getLinker(String name) {
        return singleton.linkerMap.get(name);
    }
    
    public static <T extends ActionSupport> T getAction(Class<T> clazz) {
        String name = clazz.getName();
        return (T) singleton.actionMap.get(name);
    }
    
    public static <T extends ActionSupport> T newAction(Class<T> clazz) {
        String name = clazz.getName();
        T old = (T) singleton.actionMap.get(name);
        T action = BindScanner.instance().newBean(clazz);
        // Re-registering old also stores it under its own runtime class name again.
        if (null != old) register(name, old);
        return action;
    }
}
