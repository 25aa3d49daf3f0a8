/*
 * Checks the Instructs registry, where getInstruct looks up an instruct by its "schema:directive"
 * text. A local enum that prints in that form is registered, then the built-in entry it displaced
 * is put back.
 */
package com.gp.common;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class InstructsTest {

    /**
     * Docs prints as "docs:read" and "sec:auth", so AUTH shares its text with the built-in
     * SEC_AUTH.
     */
    enum Docs implements Instruct {
        READ, AUTH;

        public String schema() {
            return this == AUTH ? "sec" : "docs";
        }

        public String directive() {
            return name().toLowerCase();
        }

        @Override
        public String toString() {
            return schema() + ":" + directive();
        }
    }

    @Test
    void instructsAreFoundByTheirSchemaAndDirective() {
        assertSame(Instructs.SEC_AUTH, Instructs.getInstruct("sec:auth"));
        // Text that is not registered, and null, give UN_KWN.
        assertSame(Instructs.UN_KWN, Instructs.getInstruct("docs:read"));
        assertSame(Instructs.UN_KWN, Instructs.getInstruct(null));

        Instructs.putInstruct(Docs.READ);
        assertSame(Docs.READ, Instructs.getInstruct("docs:read"));
        try {
            // a later instruct of the same text replaces the earlier one
            Instructs.putInstruct(Docs.AUTH);
            assertSame(Docs.AUTH, Instructs.getInstruct("sec:auth"));
        } finally {
            // The finally block registers SEC_AUTH again so that later lookups of "sec:auth" find
            // the built-in instruct. Docs.READ stays registered.
            Instructs.putInstruct(Instructs.SEC_AUTH);
        }
    }
}
