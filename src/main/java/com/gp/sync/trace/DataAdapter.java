package com.gp.sync.trace;

/**
 * The trace and data access of one schema, held together.
 */
public class DataAdapter {

	private final TraceAccess traceAccess;

	private final DataAccess dataAccess;

	public DataAdapter(TraceAccess traceAccess, DataAccess dataAccess) {
		this.traceAccess = traceAccess;
		this.dataAccess = dataAccess;
	}

	public TraceAccess getTraceAccess() {
		return traceAccess;
	}

	public DataAccess getDataAccess() {
		return dataAccess;
	}
}
