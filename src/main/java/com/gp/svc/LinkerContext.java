/*
 * Pairs a linker with the action parameter it works on; newContext fills both fields. The getters
 * cast to whatever type the caller expects, so a wrong type fails only where the caller uses the
 * value.
 */
package com.gp.svc;

import com.gp.exec.OptionArg;

public class LinkerContext<P extends ActionParam> {
    private P param;
    private LinkerSupport linker;

    @SuppressWarnings("unchecked")
    public <T extends LinkerSupport> T getLinker() {
        return (T) linker;
    }

    public <T> OptionArg<T> getArg(String name) {
        // Needs param to be set, as newContext does; otherwise this throws NullPointerException.
        // Lookup is case-insensitive, through ActionParam.
        return param.getArg(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T getParameter() {
        return (T) param;
    }

    public static <P extends ActionParam> LinkerContext<P> newContext(LinkerSupport linker, P param) {
        LinkerContext<P> context = new LinkerContext<>();
        context.linker = linker;
        context.param = param;
        return context;
    }
}
