/*
 * Base holder for an action's inputs: a service context, which starts as the pseudo context, and
 * named OptionArgs that are looked up without regard to case.
 */
package com.gp.svc;

import com.google.common.collect.Maps;
import com.gp.common.ServiceContext;
import com.gp.exec.OptionArg;

import java.util.Map;

public abstract class ActionParam {

    private Map<String, OptionArg> argMap = Maps.newHashMap();
    private ServiceContext context = ServiceContext.getPseudoContext();
    
    public ServiceContext getContext() {
        return context;
    }
    
    public void setContext(ServiceContext context) {
        this.context = context;
    }
    
    public void copy(ActionParam src) {
        // Only the context is copied; the args of src are not carried over.
        setContext(src.getContext());
    }
    
    public void addArg(OptionArg... args) {
        for (OptionArg arg : args) {
            String name = arg.getName();
            // Names are stored lower-cased, so names that differ only in case replace one another;
            // a null name throws NullPointerException.
            argMap.put(name.toLowerCase(), arg);
        }
    }
    
    public <T> OptionArg<T> getArg(String name) {
        return getArg(name, null);
    }
    
    public <T> OptionArg<T> getArg(String name, T dftVal) {
        // The lookup name is lower-cased too, so "Limit" finds an arg added as "limit".
        OptionArg<?> arg = argMap.get(name.toLowerCase());
        if (null != arg) {
            return (OptionArg<T>)arg;
        }
        // A missing arg is not stored: each call builds a fresh OptionArg holding the default,
        // which is not added to the map.
        return OptionArg.newArg(name, dftVal);
    }
    
}
