/*
 * Covers BaseService's abort and assert helpers through a lambda service whose only method returns
 * null. abort must place ValidateMessage arguments in the exception's message set and use the
 * others, in order, to fill the {} slots of the pattern. assertCheck aborts only on false, and
 * assertDebug aborts only while the context's debug flag is set.
 */
package com.gp.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gp.common.ServiceContext;
import com.gp.exception.ServiceException;
import com.gp.validate.ValidateMessage;

import java.util.Set;

import org.junit.jupiter.api.Test;

class BaseServiceTest {

    final BaseService svc = () -> null;
    final ValidateMessage m1 = new ValidateMessage("name", "required");
    final ValidateMessage m2 = new ValidateMessage("age", "too low");

    @Test
    void abortSplitsMessagesFromPatternParams() {
        // m1 and m2 are collected, and "a" and 5 fill the two {} slots in order, giving "excp a of
        // 5".
        ServiceException e = assertThrows(ServiceException.class, () -> svc.abort("excp {} of {}", m1, "a", m2, 5));
        assertEquals("excp a of 5", e.getMessage());
        assertEquals(Set.of(m1, m2), e.getValidateMessages());

        // With no pattern arguments the text stays as given, and the repeated m2 appears once in
        // the set.
        e = assertThrows(ServiceException.class, () -> svc.abort("excp.only", m1, m2, m2));
        assertEquals("excp.only", e.getMessage());
        assertEquals(Set.of(m1, m2), e.getValidateMessages());
        assertEquals("excp.none", assertThrows(ServiceException.class, () -> svc.abort("excp.none")).getMessage());
    }

    @Test
    void assertsAbortOnlyOnAFalseCheckOrInDebug() throws Exception {
        svc.assertCheck(true, "excp.never");
        assertEquals("excp 3", assertThrows(ServiceException.class, () -> svc.assertCheck(false, "excp {}", 3)).getMessage());

        // With debug off, assertDebug does nothing; once it is set, the same call throws
        // "excp.debug" carrying m1.
        ServiceContext ctx = new ServiceContext(null);
        svc.assertDebug(ctx, m1);
        ctx.setDebug(true);
        ServiceException e = assertThrows(ServiceException.class, () -> svc.assertDebug(ctx, m1));
        assertEquals("excp.debug", e.getMessage());
        assertEquals(Set.of(m1), e.getValidateMessages());
    }
}
