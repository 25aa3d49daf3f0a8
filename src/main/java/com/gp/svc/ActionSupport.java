/*
 * Base for actions that run with a typed parameter. perform stores the parameter in the execution
 * context under a key taken from the subclass's second type argument, runs validate and then
 * _perform, and always clears the context at the end. The parameter, args, service context and
 * per-run vars are read back from that execution context while the run is in progress. inject
 * looks up a named callback in ActionManager and applies it to this action.
 */
package com.gp.svc;

import com.gp.common.ServiceContext;
import com.gp.exception.ServiceException;
import com.gp.exec.ExecAttrKey;
import com.gp.exec.ExecContext;
import com.gp.exec.OptionArg;
import com.gp.exec.OptionResult;
import com.gp.util.ClazzUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.function.Supplier;

public abstract class ActionSupport<R, P extends ActionParam> extends ServiceSupport {
    
    final public static int BASE_PRIORITY = 10000;
    
    /**
     * Set lazily by setParameterAttrKey on the first perform; it stays null if no generic
     * supertype is found.
     */
    private ExecAttrKey<P> PARAM_KEY;
    private ExecAttrKey<?> VARS_KEY;
    
    @SuppressWarnings("unchecked")
    private void setParameterAttrKey() {
        if (PARAM_KEY != null) {
            return;
        }
        // For example, with class Foo extends ActionSupport<String, FooParam>, the second type
        // argument FooParam becomes the value class of the key.
        Type type = ClazzUtils.getSuperGenericType(getClass(), ActionSupport.class);
        if (type != null) {
            Class<P> clazzP = (Class<P>) ((ParameterizedType) type).getActualTypeArguments()[1];
            PARAM_KEY = ExecContext.itemKey("PARAM", clazzP);
        }
    }
    
    public P getParameter() {
        return getExecAttr(PARAM_KEY);
    }
    
    protected <V> V resetVars(Supplier<V> supplier) {
        // On the first call for this instance, the runtime class of the supplier's object fixes
        // the VARS key.
        if (VARS_KEY == null) {
            V vars = supplier.get();
            @SuppressWarnings("unchecked")
            Class<V> clazzV = (Class<V>) vars.getClass();
            VARS_KEY = ExecContext.itemKey("VARS", clazzV);
            @SuppressWarnings("unchecked")
            ExecAttrKey<V> _vkey = (ExecAttrKey<V>) VARS_KEY;
            setExecAttr(_vkey, vars);
            return vars;
        }
        V vars = (V) getExecAttr(VARS_KEY);
        // Later calls reuse that key and call the supplier only when the current context holds no
        // vars. Vars already present are returned unchanged, not replaced.
        if (vars == null) {
            vars = supplier.get();
            @SuppressWarnings("unchecked")
            ExecAttrKey<V> _vkey = (ExecAttrKey<V>) VARS_KEY;
            setExecAttr(_vkey, vars);
        }
        return vars;
    }
    
    protected <V> V getVars() {
        // VARS_KEY is null until resetVars has run once on this instance; the warning is logged
        // whenever nothing is found.
        V vars = (V) getExecAttr(VARS_KEY);
        if (null == vars) {
            LOGGER.warn("Need to reset vars at first");
        }
        return vars;
    }
    
    public R perform(P param) throws ServiceException {
        ExecContext ctx = getExecContext();
        setParameterAttrKey();
        try {
            // The parameter must be stored before validate runs, so that validate and _perform can
            // read it through getParameter, getArg and getServiceContext.
            ctx.set(PARAM_KEY, param);
            if (!validate()) {
                // A failed validation returns null rather than throwing, so callers cannot tell it
                // apart from a null result of _perform.
                return null;
            }
            return _perform(param);
        }
        finally {
            // clearExecContext runs on every exit path: a normal return, the validate-false
            // return, or an exception.
            clearExecContext();
        }
    }
    
    public <T> OptionArg<T> getArg(String name) {
        return getArg(name, null);
    }
    
    public <T> OptionArg<T> getArg(String name, T dftVal) {
        ActionParam param = getExecAttr(PARAM_KEY);
        // Needs a stored parameter, as during perform; if getExecAttr yields null, this line
        // throws NullPointerException.
        return param.getArg(name, dftVal);
    }
    
    public ServiceContext getServiceContext() {
        ActionParam param = getExecAttr(PARAM_KEY);
        // Unlike getArg, this handles a missing parameter by returning null.
        return null == param ? null : param.getContext();
    }
    
    protected abstract R _perform(P param) throws ServiceException;
    
    protected boolean validate() throws ServiceException {
        return true;
    }
    
    protected void register() {
        ActionManager.register(this);
    }
    
    protected void register(String name) {
        ActionManager.register(name, this);
    }
    
    protected OptionResult inject(final String name) throws ServiceException {
        Inject inject = ActionManager.getInject(name);
        if (null == inject) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Inject[{}] not exists", name);
            }
            return null;
        }
        LOGGER.info("Inject[{}] to be invoked", name);
        try {
            if (inject instanceof InjectFunction) {
                // A function's result is returned to the caller.
                return ((InjectFunction) inject).apply(this);
            }
            else if (inject instanceof InjectConsumer) {
                ((InjectConsumer) inject).apply(this);
                // A consumer's returned value is ignored and null is returned.
                return null;
            }
        }
        catch (Exception e) {
            LOGGER.error("Inject[" + name + "] fail to execute", e);
            // The failure is logged first. ServiceExceptions are rethrown as they are, and any
            // other exception is wrapped in one.
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            }
            throw new ServiceException(e);
        }
        // Reached only for an Inject that implements neither sub-interface.
        return null;
    }
    
    protected static interface Inject {};
    
    @FunctionalInterface
    public static interface InjectFunction extends Inject {
        
        OptionResult apply(ActionSupport action) throws Exception;
    }
    
    @FunctionalInterface
    public static interface InjectConsumer extends Inject {
        
        OptionResult apply(ActionSupport action) throws Exception;
    }
}
