package com.gp.sync.trace;

import com.google.common.collect.Maps;
import com.gp.common.InfoId;

import java.util.Map;

/**
 * Keeps the snapshots of objects of one schema and stores them as a trace record.
 */
public class DataTracer {

	private final TraceAccess traceAccess;

	private final DataAccess dataAccess;

	private String schema;

	private final Map<InfoId, Object> snapshots = Maps.newLinkedHashMap();

	public DataTracer(TraceAccess traceAccess, DataAccess dataAccess) {
		this.traceAccess = traceAccess;
		this.dataAccess = dataAccess;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * Reads the object's data now; a later snapshot of the same object replaces it.
	 */
	public void snapshot(InfoId infoId) {
		snapshots.put(infoId, dataAccess.read(infoId));
	}

	/**
	 * Stores the kept snapshots; null when nothing is kept or no trace access is set.
	 */
	public InfoId persist() {
		if (snapshots.isEmpty() || null == traceAccess) return null;
		return traceAccess.persist(schema, Maps.newLinkedHashMap(snapshots));
	}

	public void close() {
		snapshots.clear();
	}
}
