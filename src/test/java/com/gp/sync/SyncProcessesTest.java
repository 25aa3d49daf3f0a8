/*
 * Tests the SyncProcesses singleton, which dispatches sync instructs to SyncStub handlers (route
 * assembly and callbacks) and SyncProcess handlers (perform), and tests SyncRoute's per-origin
 * destination keys. A handler is found by an equal instruct, so a fresh SyncInstruct("test",
 * "put"), the string "test:put" and an Instructs constant are interchangeable. A stub or process
 * registered without instructs serves any instruct that has no handler of its own.
 * support(instruct, true) asks about processes and support(instruct, false) about stubs.
 */
package com.gp.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gp.common.InfoId;
import com.gp.common.Instruct;
import com.gp.common.Instructs;
import com.gp.common.Syncs.SyncOrigin;
import com.gp.info.BaseIdKey;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SyncProcessesTest {

    /** A stub that routes to the node named in the payload and records what reaches it. */
    static class RecordingStub implements SyncStub {
        /**
         * Records each call in order, so the test can compare the whole sequence.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public SyncRoute assembly(Instruct instruct, InfoId objectId, Map<String, Object> payload) {
            calls.add("assembly " + instruct + " " + objectId.getId());
            // The destination node is taken from the payload's "node" entry, so each test chooses
            // the route through its payload.
            SyncRoute route = new SyncRoute(SyncOrigin.NODE, (String) payload.get("node"));
            route.setSyncData(payload);
            return route;
        }

        @Override
        public void callback(Instruct instruct, String traceCode, String state, String result) {
            calls.add("callback " + instruct + " " + traceCode + " " + state + " " + result);
        }
    }

    @Test
    void registeredStubAndProcessServeEqualInstructs() throws Exception {
        SyncProcesses procs = SyncProcesses.instance();
        RecordingStub stub = new RecordingStub();
        // One stub is registered under two instructs at once.
        procs.register(stub, new SyncInstruct("test", "put"), Instructs.SYN_INTN);
        // The cast selects the SyncProcess overload of register for the lambda.
        procs.register((SyncProcess) (ins, json, trace) -> ins + "|" + json + "|" + trace,
                new SyncInstruct("test:put"));

        InfoId id = new InfoId(BaseIdKey.USER, 42L);
        // looked up with a fresh instance of the same schema:directive
        SyncRoute route = procs.assembly(new SyncInstruct("test", "put"), id, Map.of("node", "n1"));
        // Copied into a Set because only the membership of the origins is checked, not their
        // order.
        assertEquals(Set.of(SyncOrigin.NODE), Set.copyOf(route.getDestOrigins()));
        assertEquals(Set.of("n1"), route.getDestKey(SyncOrigin.NODE));
        assertEquals("n1", route.getSyncData().get("node"));

        // registered by a SyncInstruct, found by the Instructs constant, and the other way round
        procs.callback(Instructs.SYN_INTN, "tc1", "done", "ok");
        procs.register(stub, Instructs.SYN_EXTN);
        // The parsed "syn:extn" equals the Instructs.SYN_EXTN constant the stub was registered
        // under.
        assertTrue(procs.support(new SyncInstruct("syn:extn"), false));
        // support calls do not reach the stub; only assembly and callback are recorded.
        assertEquals(List.of("assembly test:put 42", "callback syn:intn tc1 done ok"), stub.calls);

        // perform hands back the process's own string: the instruct as "test:put", the JSON, and
        // the trace code.
        assertEquals("test:put|{\"a\":1}|tc2", procs.perform(new SyncInstruct("test", "put"), "{\"a\":1}", "tc2"));
        assertTrue(procs.support(new SyncInstruct("test", "put"), true));
        // SYN_INTN has only a stub registered, so the process check fails.
        assertFalse(procs.support(Instructs.SYN_INTN, true));
        assertFalse(procs.support(new SyncInstruct("test", "get"), false));
    }

    @Test
    void defaultStubAndProcessServeUnregisteredInstructs() throws Exception {
        SyncProcesses procs = SyncProcesses.instance();
        RecordingStub stub = new RecordingStub();
        // No instructs are given, so this stub and the process below become the defaults.
        procs.register(stub);
        procs.register((SyncProcess) (ins, json, trace) -> "default " + ins);

        SyncInstruct other = new SyncInstruct("test", "none");
        InfoId id = new InfoId(BaseIdKey.USER, 7L);
        assertEquals(Set.of("n2"), procs.assembly(other, id, Map.of("node", "n2")).getDestKey(SyncOrigin.NODE));
        procs.callback(other, "tc", "fail", "x");
        assertEquals(List.of("assembly test:none 7", "callback test:none tc fail x"), stub.calls);
        assertEquals("default test:none", procs.perform(other, "{}", "tc"));
        // The default process performs this instruct, yet support reports false for it. The
        // default shows up only under UN_KWN.
        assertFalse(procs.support(other, true));
        assertTrue(procs.support(Instructs.UN_KWN, true));
    }

    @Test
    void routeKeepsDestKeysPerOrigin() {
        SyncRoute route = new SyncRoute(SyncOrigin.CENTER, "c1");
        route.setDestKey(SyncOrigin.CENTER, "c2");
        // Adding c1 a second time leaves a single c1, since keys are kept as a set.
        route.setDestKey(SyncOrigin.CENTER, "c1");
        route.setDestKey(SyncOrigin.INTERN, "i1");
        // The GLOBAL key is dropped, but GLOBAL still counts as a target, with an empty key set.
        route.setDestKey(SyncOrigin.GLOBAL, "ignored");
        route.setDestKey(SyncOrigin.EXTERN, "e1");

        assertEquals(Set.of("c1", "c2"), route.getDestKey(SyncOrigin.CENTER));
        assertEquals(Set.of("i1"), route.getDestKey(SyncOrigin.INTERN));
        assertEquals(Set.of(), route.getDestKey(SyncOrigin.GLOBAL));
        assertTrue(route.isTargetDest(SyncOrigin.GLOBAL));
        // Setting an EXTERN key on this route does not make EXTERN a target; it is also missing
        // from the origins below.
        assertFalse(route.isTargetDest(SyncOrigin.EXTERN));
        // An origin that was never set gives null, unlike GLOBAL's empty set.
        assertNull(route.getDestKey(SyncOrigin.NODE));
        assertEquals(Set.of(SyncOrigin.CENTER, SyncOrigin.INTERN, SyncOrigin.GLOBAL), Set.copyOf(route.getDestOrigins()));

        SyncRoute global = new SyncRoute(SyncOrigin.GLOBAL);
        assertEquals(Set.of(), global.getDestKey(SyncOrigin.GLOBAL));
    }
}
