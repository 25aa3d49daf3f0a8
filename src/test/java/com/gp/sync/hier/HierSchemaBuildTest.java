/*
 * Builds a dept schema with HierSchema's fluent builder and checks that build() registers the root
 * in the HierSchema singleton. Nodes are then found by HierKey paths, where bracketed keys do not
 * affect the lookup. The other tests cover HierKey itself: building, parsing with whitespace
 * trimmed, equality and hashCode, setting keys along a path, and failure when a path does not
 * match.
 */
package com.gp.sync.hier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gp.exception.AbnormalException;

import java.util.Set;

import org.junit.jupiter.api.Test;

class HierSchemaBuildTest {

    @Test
    void builtSchemaIsRegisteredAndWalkedByHierKey() {
        // After the root name come the trace key and then the attributes, as the assertions below
        // show: dept_id, then name and code.
        NodeMeta root = HierSchema.newSchemaBuilder("dept", "dept_id", "name", "code")
                .setNode("user", u -> u.setTraceKey("user_id").setAttrs("mail").setMultiple(true)
                        .setNode("role", r -> r.setTraceKeyAttrs("role_id", "level")))
                .setNode("site", s -> s.setAttrs("url"))
                .build();

        HierSchema schema = HierSchema.instance();
        assertSame(root, schema.getNodeMeta("dept"));
        assertEquals("dept_id", root.getTraceKey());
        assertEquals(Set.of("name", "code"), root.getAttrs());
        assertFalse(root.isMultiple());

        // The keys 3 and 5 are ignored when looking up metadata; the path dept/user is what
        // matters.
        NodeMeta user = schema.getNodeMeta(HierKey.getHierKey("dept[3]/user[5]"));
        assertEquals("user", user.getName());
        assertEquals("user_id", user.getTraceKey());
        assertTrue(user.isMultiple());
        assertEquals(Set.of("mail"), user.getAttrs());

        // The key goes on the last name, giving dept/user/role[1].
        NodeMeta role = schema.getNodeMeta(HierKey.newHierKey("1", "dept", "user", "role"));
        assertEquals("role", role.getName());
        assertEquals("role_id", role.getTraceKey());
        assertEquals(Set.of("level"), role.getAttrs());
        assertEquals(Set.of("url"), schema.getNodeMeta(HierKey.getHierKey("dept/site")).getAttrs());

        assertSame(root, schema.getNodeMeta(HierKey.newHierKey("3", "dept")));
        // An unknown node in the middle of the path gives null.
        assertNull(schema.getNodeMeta(HierKey.getHierKey("dept/none/role")));
    }

    @Test
    void hierKeyBuildsParsesAndCompares() {
        // concatPath appends unkeyed nodes and concatKey appends one keyed node, giving
        // a/b[7]/c/d/e[9].
        HierKey built = HierKey.newHierKey("7", "a", "b").concatPath("c", "d").concatKey("e", "9");
        assertEquals("a/b[7]/c/d/e[9]", built.toString());

        // Spaces around the path are trimmed, so this parses to the same key as built.
        HierKey parsed = HierKey.getHierKey(" a /b[7]/c/d/e[9] ");
        assertEquals(built, parsed);
        assertEquals(built.hashCode(), parsed.hashCode());
        assertEquals("7", parsed.getPathNode("b").getKey());
        assertEquals("e", parsed.getLastNode().getName());

        // Each call sets the key on the last node of the given path prefix and returns the same
        // HierKey for chaining. Since parsed is changed in place, it no longer equals built.
        parsed.setNodeKey("1", "a").setNodeKey("2", "a", "b", "c");
        assertEquals("a[1]/b[7]/c[2]/d/e[9]", parsed.toString());
        assertFalse(built.equals(parsed));
        assertEquals("x[5]", HierKey.newHierKey("5", "x").toString());
        // With no names there is no node to put the key on, so null comes back.
        assertNull(HierKey.newHierKey("5"));
    }

    @Test
    void setNodeKeyOnAnotherPathFails() {
        HierKey key = HierKey.getHierKey("a/b/c");
        // The path a/x does not match a/b/c. The message names b, the node actually found, and the
        // key is left unchanged.
        AbnormalException e = assertThrows(AbnormalException.class, () -> key.setNodeKey("1", "a", "x"));
        assertTrue(e.getMessage().contains("b"), e.getMessage());
        assertEquals("a/b/c", key.toString());
    }
}
