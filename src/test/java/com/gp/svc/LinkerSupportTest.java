/*
 * Tests LinkerSupport's perform cycle and ActionManager's lookup. JoinLinker's before() result is
 * read in after() through the RESULT exec attribute. HOOK adds a "hook" argument built from "text"
 * and that same attribute, so its value shows whether the hook ran before or after before(). After
 * perform returns, both the parameter and RESULT read as null. ActionManager finds linkers by name
 * or class, and keeps the first instance registered for a class.
 */
package com.gp.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.gp.exec.ExecAttrKey;
import com.gp.exec.ExecContext;
import com.gp.exec.OptionArg;

import org.junit.jupiter.api.Test;

class LinkerSupportTest {

    /**
     * The key under which after() finds the before() result.
     */
    static final ExecAttrKey<String> RESULT = ExecContext.itemKey("RESULT", String.class);

    static class TextParam extends ActionParam {}

    /**
     * before() works on the "text" argument; after() shows the commit flag, the before result and
     * the "hook" argument a hook may add.
     */
    static class JoinLinker extends LinkerSupport<String, TextParam> {
        @Override
        protected String before() {
            return getArg("text").getValue() + "+b";
        }

        @Override
        protected String after(boolean commit) {
            // The second argument is a fallback; "-" shows up when no hook added "hook".
            return commit + "|" + getExecAttr(RESULT) + "|" + getArg("hook", "-").getValue();
        }
    }

    /**
     * Registers itself when created, as a caller's linker does.
     */
    static class SelfLinker extends JoinLinker {
        SelfLinker() {
            register();
        }
    }

    static final LinkerSupport.LinkerHook<TextParam> HOOK = ctx -> ctx.<TextParam>getParameter()
            .addArg(OptionArg.newArg("hook", ctx.getArg("text").getValue() + "/" + ctx.<JoinLinker>getLinker().getExecAttr(RESULT)));

    static TextParam param(String text) {
        TextParam param = new TextParam();
        param.addArg(OptionArg.newArg("text", text));
        return param;
    }

    @Test
    void performRunsBeforeAndAfterWithTheHookWhereItIsGiven() throws Exception {
        JoinLinker linker = new JoinLinker();
        // Commit is true, RESULT holds "doc+b", and with no hook the fallback "-" is used.
        assertEquals("true|doc+b|-", linker.perform(param("doc")));
        assertNull(linker.getParameter());
        // a hook first: before() is skipped and after() gets false
        assertEquals("false|null|doc/null", linker.perform(HOOK, param("doc")));
        // a hook last: it sees the before() result
        assertEquals("true|doc+b|doc/doc+b", linker.perform(param("doc"), HOOK));
        assertNull(linker.getParameter());
        assertNull(linker.getExecAttr(RESULT));
    }

    @Test
    void managerFindsLinkersByNameAndClassAndMakesNewOnes() {
        JoinLinker join = new JoinLinker();
        ActionManager.register("test.join", join);
        assertSame(join, ActionManager.getLinker("test.join"));
        assertSame(join, ActionManager.getLinker(JoinLinker.class));

        // SelfLinker's constructor registers each new instance. The second newLinker returns a new
        // object, yet the class lookup keeps giving the first one.
        SelfLinker first = ActionManager.newLinker(SelfLinker.class);
        assertSame(first, ActionManager.getLinker(SelfLinker.class));
        SelfLinker second = ActionManager.newLinker(SelfLinker.class);
        assertNotSame(first, second);
        assertSame(first, ActionManager.getLinker(SelfLinker.class));
    }
}
