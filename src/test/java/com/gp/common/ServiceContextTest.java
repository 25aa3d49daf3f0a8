/*
 * Checks ServiceContext in three parts: the principal and operation it holds until closed, the
 * modifier and time it stamps on a traceable info, and the collect, snapshot and trace sequence.
 * In that sequence only schemas that were collected are snapshotted through HierSchema's data
 * access, and each is persisted through its trace access. The data and trace accesses are replaced
 * by lambdas, so the test sees exactly what is read and stored.
 */
package com.gp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.gp.exception.AbnormalException;
import com.gp.info.BaseIdKey;
import com.gp.info.Principal;
import com.gp.info.TraceableInfo;
import com.gp.sync.hier.HierSchema;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceContextTest {

    final Principal ann = new Principal(IdKeys.getInfoId(BaseIdKey.USER, 7L), "ann");

    @Test
    void contextRecordsTheOperationOfItsPrincipalUntilClosed() {
        // A null principal is replaced by the pseudo user.
        assertEquals(GroupUsers.PSEUDO_USER, new ServiceContext(null).getPrincipal().getUsername());

        ServiceContext ctx = new ServiceContext(ann);
        InfoId doc = IdKeys.getInfoId(BaseIdKey.ENTITY, 3L);
        ctx.beginOperation(Instructs.SEC_AUTH, doc);
        assertEquals("ann", ctx.getUsername());
        assertSame(Instructs.SEC_AUTH, ctx.getOperation());
        assertSame(doc, ctx.getObject());
        assertFalse(ctx.isDebug());
        ctx.setDebug(true);
        assertTrue(ctx.isDebug());

        // close clears the debug flag, the operation and the principal.
        ctx.close();
        assertFalse(ctx.isDebug());
        assertNull(ctx.getOperation());
        assertNull(ctx.getPrincipal());
    }

    @Test
    void traceInfoGetsTheModifierAndTimeUnlessSet() {
        ServiceContext ctx = new ServiceContext(ann);
        TraceableInfo info = new TraceableInfo();
        // The info has no modifier or time yet, so the context fills in ann's uid 7 and the
        // current time.
        ctx.setTraceInfo(info);
        assertEquals(7L, info.getModifierUid());
        assertNotNull(info.getModifyTime());
        // a new record's filter is left as it is: empty, so every column
        assertTrue(info.getFilter().getColumns().isEmpty());

        TraceableInfo set = new TraceableInfo();
        Date time = new Date(1000L);
        set.setModifierUid(9L);
        set.setModifyTime(time);
        // Values already present on the info are kept as set.
        ctx.setTraceInfo(set);
        assertEquals(9L, set.getModifierUid());
        assertSame(time, set.getModifyTime());
        assertTrue(set.getFilter().getColumns().isEmpty());
    }

    @Test
    void collectedSchemasAreSnapshotAndTracedIntoTheContextData() {
        Map<String, Map<InfoId, Object>> stored = new HashMap<>();
        InfoId trc = IdKeys.getInfoId(BaseIdKey.AUDIT, 99L);
        InfoId doc = IdKeys.getInfoId(BaseIdKey.ENTITY, 1L);
        // The data access of each schema turns an id into its snapshot value. "other" fails the
        // test if it is ever read, which shows that a schema that was not collected is never
        // snapshotted.
        HierSchema.instance().setDataAccess("doc", id -> "doc#" + id.getId());
        HierSchema.instance().setDataAccess("other", id -> fail("not collected"));
        // The trace access records the snapshots it receives per schema and answers the fixed id
        // trc.
        HierSchema.instance().setTraceAccess((schema, snapshots) -> {
            stored.put(schema, snapshots);
            return trc;
        });
        try (ServiceContext ctx = new ServiceContext(ann)) {
            // a schema without data access is not traced
            assertNull(ctx.collect("untraced"));
            // A schema with data access gives a non-null result from collect.
            assertNotNull(ctx.collect("doc"));
            // Collecting the same schema twice in one context throws.
            assertThrows(AbnormalException.class, () -> ctx.collect("doc"));
            ctx.snapshot("doc", doc);
            // A snapshot for the uncollected "other" schema is ignored without reading its data.
            ctx.snapshot("other", doc);

            // trace stores one record per collected schema and returns schema names mapped to
            // trace ids. The same map object is kept in the context data under TRACE_SCHEMA_KEY.
            Map<String, InfoId> keys = ctx.trace();
            assertEquals(Map.of("doc", trc), keys);
            assertSame(keys, ctx.getContextData(ServiceContext.TRACE_SCHEMA_KEY, Map.class));
            assertEquals(Map.of("doc", Map.of(doc, "doc#1")), stored);
        }
    }
}
