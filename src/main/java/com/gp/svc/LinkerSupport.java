/*
 * Base for actions that run in two phases, before() and after(commit), keeping the call's
 * parameter, result and scratch vars in the execution context under keys built from the subclass's
 * generic type arguments. Each perform variant resolves those keys, stores the parameter, runs the
 * phases with an optional LinkerHook, and clears the context in a finally block. So getParameter,
 * getArg, getServiceContext and getVars only see values while a perform call is in progress.
 */
package com.gp.svc;

import com.google.common.base.Preconditions;
import com.gp.common.ServiceContext;
import com.gp.exception.ServiceException;
import com.gp.exec.ExecAttrKey;
import com.gp.exec.ExecContext;
import com.gp.exec.OptionArg;
import com.gp.util.ClazzUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.function.Supplier;

@SuppressWarnings("unchecked")
public abstract class LinkerSupport<R, P extends ActionParam> extends ServiceSupport{
	public static final int BASE_PRIORITY = 8000;
	public LinkerSupport() {}
	
	@FunctionalInterface
	public static interface LinkerHook<P extends ActionParam> { void apply(LinkerContext<P> context) throws ServiceException; }
	
	private ExecAttrKey<P> PARAM_KEY;
	private ExecAttrKey<R> RESULT_KEY;
	/**
	 * Made on the first resetVars call from the runtime class of the first supplied vars, then
	 * reused by all later calls on this instance.
	 */
	private ExecAttrKey<?> VARS_KEY;
	
	/**
	 * Runs once per instance; argument 0 is R and argument 1 is P. If no generic supertype is
	 * found, both keys stay null. Synchronized, so no thread sees one key set and not the other.
	 */
	private synchronized void setParameterAttrKey() {
		if(PARAM_KEY != null) return;

		Type type = ClazzUtils.getSuperGenericType(this.getClass(), LinkerSupport.class);
		if(type != null) {
			Class<P> clazz_P = (Class<P>)((ParameterizedType)type).getActualTypeArguments()[1];
			PARAM_KEY = ExecContext.itemKey("PARAM", clazz_P);

			Class<R> clazz_R = (Class<R>)((ParameterizedType)type).getActualTypeArguments()[0];
			RESULT_KEY = ExecContext.itemKey("RESULT", clazz_R);
		}
	}
	
	public P getParameter() {
		return getExecAttr(PARAM_KEY);
	}
	
	/**
	 * Returns the vars already stored in the context if present; otherwise it stores and returns a
	 * new one from the supplier, so an existing value is not replaced.
	 */
	protected <V> V resetVars(Supplier<V> supplier) {
		Preconditions.checkArgument(supplier != null, "Supplier is required");
		if(VARS_KEY == null) {
			V vars = supplier.get();
			Class<V> clazz_V = (Class<V>) vars.getClass();
			VARS_KEY = ExecContext.itemKey("VARS", clazz_V);
			
			ExecAttrKey<V> _vkey = (ExecAttrKey<V>)VARS_KEY;
			setExecAttr(_vkey, vars);
			return vars;
		} else {
			V vars = (V) getExecAttr(VARS_KEY);
			if(vars == null) {
				vars = supplier.get();
				
				ExecAttrKey<V> _vkey = (ExecAttrKey<V>)VARS_KEY;
				setExecAttr(_vkey, vars);
			}
			return vars;
		}
	}
	
	protected <V> V getVars() {
		V vars = (V) getExecAttr(VARS_KEY);
		if(null == vars) {
			LOGGER.warn("Need to reset vars at first");
		}
		return vars;
	}
	
	/**
	 * before() runs first and its return value is stored as the result. The caller gets the value
	 * of after(true), not the stored result.
	 */
	public R perform(P param) throws ServiceException {
		ExecContext ctx = getExecContext();
		setParameterAttrKey();
		
		try {
			ctx.set(PARAM_KEY, param);
			R result = this.before();
			setExecAttr(RESULT_KEY, result);
			
			return after(true);
		} finally {
			clearExecContext();
		}
	}
	
	/**
	 * The hook gets param through a LinkerContext before the parameter is set in the context.
	 * before() is skipped, RESULT_KEY is not set in this path, and after is called with commit
	 * false.
	 */
	public R perform(LinkerHook<P> hook, P param) throws ServiceException {
		ExecContext ctx = getExecContext();
		setParameterAttrKey();
		
		try {
			LinkerContext<P> context = LinkerContext.newContext(this, param);
			hook.apply(context);
			ctx.set(PARAM_KEY, param);
			return after(false);
		} finally {
			clearExecContext();
		}
	}
	
	/**
	 * Same order as perform(param), except that the hook runs after the parameter and result are
	 * stored and before after(true).
	 */
	public R perform(P param, LinkerHook<P> hook) throws ServiceException {
		ExecContext ctx = getExecContext();
		setParameterAttrKey();
		
		try {
			ctx.set(PARAM_KEY, param);
			R result = this.before();
			setExecAttr(RESULT_KEY, result);
			
			LinkerContext<P> context = LinkerContext.newContext(this, param);
			hook.apply(context);
			return after(true);
		} finally {
			clearExecContext();
		}
	}
	
	@SuppressWarnings("rawtypes")
	public <T> OptionArg<T> getArg(String name) {
		return getArg(name, null); 
	}

	/**
	 * Reads the parameter from the context, so it only works during a perform call; name and
	 * dftVal are passed straight to ActionParam.getArg.
	 */
	@SuppressWarnings("rawtypes")
	public <T> OptionArg<T> getArg(String name, T dftVal) {
		ActionParam param = getExecAttr(PARAM_KEY);
		return param.getArg(name, dftVal);
		
	}
	
	public ServiceContext getServiceContext() {
		ActionParam param = getExecAttr(PARAM_KEY);
		return null == param ? null : param.getContext();
	}
	
	protected abstract R before() throws ServiceException;
	protected abstract R after(boolean commit) throws ServiceException;
	protected void register() { ActionManager.register(this); }
	protected void register(String name) { ActionManager.register(name, this); }
	
}
