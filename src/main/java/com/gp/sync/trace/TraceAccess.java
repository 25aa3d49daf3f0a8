package com.gp.sync.trace;

import com.gp.common.InfoId;

import java.util.Map;

/**
 * Stores the snapshots of a schema as one trace record.
 */
public interface TraceAccess {

	/**
	 * Returns the id of the trace record stored.
	 */
	InfoId persist(String schema, Map<InfoId, Object> snapshots);
}
