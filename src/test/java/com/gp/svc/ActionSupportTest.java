/*
 * Tests perform, inject and ActionManager through EchoAction, which returns its name argument, the
 * context user and its vars. perform must hold the parameter, service context and vars only while
 * running and must skip _perform when validate fails. inject looks up hooks registered with
 * ActionManager by name. A function hook's result is returned, a consumer hook's result is
 * dropped, and an unknown name gives null. A ServiceException passes through, while other
 * exceptions are wrapped. ActionManager must find actions by name and class, and newAction must
 * give new instances the shared JdbiContext.
 */
package com.gp.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gp.common.IdKeys;
import com.gp.common.ServiceContext;
import com.gp.db.JdbiContext;
import com.gp.exception.ServiceException;
import com.gp.exec.OptionArg;
import com.gp.exec.OptionResult;
import com.gp.info.BaseIdKey;
import com.gp.info.Principal;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ActionSupportTest {

    static class EchoParam extends ActionParam {}

    /**
     * Echoes its "name" argument for the context's user; an "invalid" argument fails validation.
     */
    static class EchoAction extends ActionSupport<String, EchoParam> {
        boolean performed;

        @Override
        protected boolean validate() {
            // getArg with a default returns false when no "invalid" argument exists, so a
            // parameter without it passes.
            return !getArg("invalid", false).getValue();
        }

        @Override
        protected String _perform(EchoParam param) {
            performed = true;
            // The first resetVars creates "v" and appends 1; the second still returns that "v1"
            // rather than "other", so resetVars only creates vars when none are held, and both
            // parts of the result read "v1".
            resetVars(() -> new StringBuilder("v")).append(1);
            StringBuilder vars = resetVars(() -> new StringBuilder("other"));
            // The identity check proves the parameter passed in is the one held by the action
            // while it runs.
            return (param == getParameter() ? getArg("name").getValue() : "?") + "@"
                    + getServiceContext().getPrincipal().getUsername() + ":" + vars + ":" + getVars();
        }
    }

    /**
     * Registers itself when created, as a caller's action does.
     */
    static class SelfAction extends EchoAction {
        SelfAction() {
            register();
        }
    }

    @Test
    void performKeepsTheParameterWhileRunningAndClearsItAfter() throws Exception {
        EchoAction action = new EchoAction();
        EchoParam param = new EchoParam();
        // The argument is added as "Name" but read back as "name", so argument lookup ignores
        // case.
        param.addArg(OptionArg.newArg("Name", "doc"));
        param.setContext(new ServiceContext(new Principal(IdKeys.getInfoId(BaseIdKey.USER, 7L), "ann")));
        assertEquals("doc@ann:v1:v1", action.perform(param));
        // After perform the parameter, context and vars are all cleared, so nothing from one call
        // leaks into the next.
        assertNull(action.getParameter());
        assertNull(action.getServiceContext());
        assertNull(action.getVars());

        EchoParam invalid = new EchoParam();
        invalid.addArg(OptionArg.newArg("invalid", true));
        action.performed = false;
        // Failed validation returns null and _perform never runs, as the reset flag shows.
        assertNull(action.perform(invalid));
        assertFalse(action.performed);
        assertNull(action.getParameter());
    }

    @Test
    void injectRunsTheRegisteredHookAndWrapsOtherFailures() throws Exception {
        EchoAction action = new EchoAction();
        // The cast selects which hook interface the lambda implements, and that decides how inject
        // treats the result.
        ActionManager.register("test.func", (ActionSupport.InjectFunction) a -> new OptionResult(a));
        assertSame(action, action.inject("test.func").getValue());

        List<ActionSupport> ran = new ArrayList<>();
        ActionManager.register("test.cons", (ActionSupport.InjectConsumer) a -> {
            ran.add(a);
            return new OptionResult("dropped");
        });
        // The consumer hook ran once with the action, but its "dropped" result is discarded, so
        // inject returns null.
        assertNull(action.inject("test.cons"));
        assertEquals(List.of(action), ran);
        // A name with no registered hook gives null instead of failing.
        assertNull(action.inject("test.none"));

        ServiceException own = new ServiceException("excp.own", new Object[0]);
        ActionManager.register("test.own", (ActionSupport.InjectFunction) a -> {
            throw own;
        });
        // A ServiceException thrown by a hook is rethrown as the same instance; any other
        // exception arrives as the cause of a new ServiceException.
        assertSame(own, assertThrows(ServiceException.class, () -> action.inject("test.own")));
        IllegalStateException cause = new IllegalStateException("boom");
        ActionManager.register("test.fail", (ActionSupport.InjectConsumer) a -> {
            throw cause;
        });
        assertSame(cause, assertThrows(ServiceException.class, () -> action.inject("test.fail")).getCause());
    }

    @Test
    void managerFindsActionsByNameAndClassAndMakesNewInjectedOnes() {
        EchoAction echo = new EchoAction();
        // An action registered by name is also found by its class.
        ActionManager.register("test.echo", echo);
        assertSame(echo, ActionManager.getAction("test.echo"));
        assertSame(echo, ActionManager.getAction(EchoAction.class));

        JdbiContext jdbi = JdbiContext.instance();
        // SelfAction registers itself in its constructor, which is why the class lookup finds the
        // first instance.
        SelfAction first = ActionManager.newAction(SelfAction.class);
        assertSame(jdbi, first.getJdbiContext());
        assertSame(first, ActionManager.getAction(SelfAction.class));
        // a later new instance leaves the registered one in place
        SelfAction second = ActionManager.newAction(SelfAction.class);
        assertNotSame(first, second);
        assertSame(first, ActionManager.getAction(SelfAction.class));
    }
}
