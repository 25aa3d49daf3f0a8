/*
 * Checks that trace codes built for a user id parse back to the same InfoId and BaseIdKey, and
 * that the kind reported after parsing follows from how the code was built. newGlobalTrace gives a
 * global trace, node id N0012 gives a branch trace, and node ids C01 and E01 give center traces.
 * isTraceCode must reject null, empty strings and text that has only one of the dot and colon
 * separators.
 */
package com.gp.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gp.common.IdKeys;
import com.gp.common.InfoId;

import org.junit.jupiter.api.Test;

class TraceCodeTest {

    @Test
    void traceCodesRoundTripThroughParse() {
        InfoId userId = IdKeys.getInfoId(BaseIdKey.USER, 1234567L);

        String global = TraceCode.newGlobalTrace(userId);
        // The pattern requires two alphanumeric parts joined by a dot, then a colon and a third
        // alphanumeric part; passing the code as the message shows it when the match fails.
        assertTrue(global.matches("[0-9A-Za-z]+\\.[0-9A-Za-z]+:[0-9A-Za-z]+"), global);
        assertTrue(TraceCode.isTraceCode(global));
        TraceCode parsed = TraceCode.parse(global);
        assertEquals(userId, parsed.getInfoId());
        assertEquals(BaseIdKey.USER, parsed.getIdKey());
        assertTrue(parsed.isGlobalTrace());
        // The three kinds exclude one another, so a global trace reports neither branch nor
        // center.
        assertFalse(parsed.isCenterTrace() || parsed.isBranchTrace());

        TraceCode branch = TraceCode.parse(TraceCode.newNodeTrace("N0012", userId));
        assertEquals("N0012", branch.getNodeGid());
        assertEquals(userId, branch.getInfoId());
        assertTrue(branch.isBranchTrace());
        assertFalse(branch.isGlobalTrace() || branch.isCenterTrace());
        assertTrue(TraceCode.parse(TraceCode.newNodeTrace("C01", userId)).isCenterTrace());
        assertTrue(TraceCode.parse(TraceCode.newNodeTrace("E01", userId)).isCenterTrace());
    }

    @Test
    void isTraceCodeNeedsNodeAndIdParts() {
        assertFalse(TraceCode.isTraceCode(null));
        assertFalse(TraceCode.isTraceCode(""));
        // "abc:12" has no dot-joined part and "abc.def" has no colon part, so each fails the
        // check.
        assertFalse(TraceCode.isTraceCode("abc:12"));
        assertFalse(TraceCode.isTraceCode("abc.def"));
    }
}
