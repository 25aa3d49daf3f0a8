/*
 * Holds one operation's state: the acting principal, a debug flag kept in context data, and at
 * most one DataTracer per schema. The expected order is collect(schema) to create a tracer, then
 * snapshot for each record of that schema, then trace to persist them all. trace also stores the
 * resulting schema-to-key map in context data. close releases the tracers and drops the principal,
 * so the context is unusable afterwards.
 */
package com.gp.common;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.gp.exception.AbnormalException;
import com.gp.info.Principal;
import com.gp.info.TraceableInfo;
import com.gp.sync.hier.HierSchema;
import com.gp.sync.trace.DataTracer;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceContext extends GeneralContext {
    static Logger LOGGER = LoggerFactory.getLogger(ServiceContext.class);

    /**
     * context data keys of the traced data
     */
    public final static String TRACE_SCHEMA_KEY = "_TRACE_SCHEMA_KEY";
    public final static String TRACE_SCHEMA = "_TRACE_SCHEMA";

    public final static String DEBUG_KEY = "_DEBUG_KEY";

    private Set<DataTracer> dataTracers = Sets.newHashSet();

    /**
     * Starts as the pseudo user; the constructor replaces it only when given a non-null principal.
     */
    private Principal principal = GroupUsers.pseudo();

    public ServiceContext(Principal principal) {
        if (null != principal) this.principal = principal;
        enableAudit(false);
    }

    public Principal getPrincipal() {return principal;}

    public void setPrincipal(Principal principal) {this.principal = principal;}

    /**
     * The operator recorded is the current principal's username.
     */
    public void beginOperation(Instruct operation, InfoId object, Object predicates) {
        beginOperation(principal.getUsername(), operation, object, predicates);
    }

    public void beginOperation(Instruct operation, InfoId object) {
        beginOperation(principal.getUsername(), operation, object, null);
    }

    /**
     * Returns null for a null schema, or when HierSchema supplies no tracer; in that case nothing
     * is registered. A second call for a schema that already has a tracer throws AbnormalException
     * instead of returning it.
     */
    public DataTracer collect(final String schema) {
        if (null == schema) return null;
        DataTracer dataTracer = null;
        Optional<DataTracer> first = dataTracers.stream().filter(d -> Objects.equals(d.getSchema(), schema)).findFirst();
        if (first.isEmpty()) {
            dataTracer = HierSchema.newDataTracer(schema);
            if (null != dataTracer) dataTracers.add(dataTracer);
        } else {
            throw new AbnormalException("data tracer(" + schema + ") initialized already");
        }
        return dataTracer;
    }

    /**
     * If collect was never called for this schema, only a warning is logged and the record is not
     * captured.
     */
    public void snapshot(final String schema, final InfoId infoId) {
        Optional<DataTracer> first = dataTracers.stream().filter(d -> Objects.equals(d.getSchema(), schema)).findFirst();
        if (first.isEmpty()) {
            LOGGER.warn("data tracer isn't initialized yet"); return;
        } else {
            first.get().snapshot(infoId);
        }
    }

    /**
     * Each tracer's persist key is mapped to its schema; with no tracers the stored map is empty.
     * The map goes under TRACE_SCHEMA_KEY so later readers of the context can find it.
     */
    public Map<String, InfoId> trace() {
        Map<String, InfoId> schemaKeys = Maps.newHashMap();
        dataTracers.forEach(d -> {InfoId trcKey = d.persist(); schemaKeys.put(d.getSchema(), trcKey);});
        putContextData(TRACE_SCHEMA_KEY, schemaKeys);
        return schemaKeys;
    }

    @Override
    public void close() {
        // The parent is closed first, then every tracer is closed and the set emptied.
        super.close();
        dataTracers.forEach(d -> {d.close();});
        dataTracers.clear();
        principal = null;
    }

    public static ServiceContext getPseudoContext() {return new ServiceContext(GroupUsers.pseudo());}

    /**
     * Only fills values the caller left null, so explicit modifier or time values are kept. For a
     * valid id with filter columns {name}, both missing fields get set and the filter becomes
     * {name, modifier_uid, modify_time}.
     */
    public void setTraceInfo(final TraceableInfo traceinfo) {
        if (null == traceinfo) return;
        // Columns are marked on the filter of an existing record (a valid id) whose filter names
        // columns, so an update of those columns writes them too; an empty filter means every column.
        final boolean upd = IdKeys.isValidId(traceinfo.getInfoId()) && !traceinfo.getFilter().getColumns().isEmpty();
        if (Objects.isNull(traceinfo.getModifierUid())) {
            traceinfo.setModifierUid(getPrincipal().getUserId().getId());
            if (upd) traceinfo.getFilter().mark(FlatColumns.MODIFIER_UID.getColumn());
        }
        if (Objects.isNull(traceinfo.getModifyTime())) {
            traceinfo.setModifyTime(new Date());
            if (upd) traceinfo.getFilter().mark(FlatColumns.MODIFY_TIME.getColumn());
        }
    }

    public void setDebug(boolean debug) {putContextData(DEBUG_KEY, debug);}

    /**
     * An unset flag reads as false.
     */
    public boolean isDebug() {
        Boolean val = getContextData(DEBUG_KEY, Boolean.class);
        return null == val ? false : val;
    }
}
