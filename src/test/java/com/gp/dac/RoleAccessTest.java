/*
 * Checks RoleAccess.checkPermission. An instruct whose schema has no permission is granted,
 * whether the access holds no permissions at all or only ones for other schemas. Once a schema has
 * a permission, that permission decides its instructs.
 */
package com.gp.dac;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gp.common.Grants.CheckState;
import com.gp.common.Instructs;

import org.junit.jupiter.api.Test;

class RoleAccessTest {

    @Test
    void onlySchemasWithPermsAreChecked() {
        RoleAccess access = new RoleAccess();
        assertEquals(CheckState.GRANT, access.checkPermission(Instructs.SEC_AUTH, null));

        // A "syn" permission with a null directive and empty value still grants both a syn
        // instruct and the unrelated sec instruct.
        access.addPermission("syn", null, "");
        assertEquals(CheckState.GRANT, access.checkPermission(Instructs.SYN_EXTN, null));
        assertEquals(CheckState.GRANT, access.checkPermission(Instructs.SEC_AUTH, null));

        // After "sec" gets the "auth" permission, SEC_AUTH passes while SEC_STKN, another sec
        // instruct, is rejected.
        access.addPermission("sec", "auth", "soff");
        assertEquals(CheckState.PASS, access.checkPermission(Instructs.SEC_AUTH, null));
        assertEquals(CheckState.REJECT, access.checkPermission(Instructs.SEC_STKN, null));
    }
}
