/*
 * Checks that AcePrivilege.parse maps each constant's toString back to that same constant and
 * ignores case. It also checks that an unrecognised name such as "own", or null, falls back to
 * BROWSE.
 */
package com.gp.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class AcePrivilegeTest {

    @Test
    void parseIgnoresCaseAndFallsBackToBrowse() {
        for (AcePrivilege priv : AcePrivilege.values()) {
            assertSame(priv, AcePrivilege.parse(priv.toString()));
        }
        assertEquals(AcePrivilege.WRITE, AcePrivilege.parse("WriTe"));
        assertEquals(AcePrivilege.BROWSE, AcePrivilege.parse("own"));
        assertEquals(AcePrivilege.BROWSE, AcePrivilege.parse(null));
    }
}
