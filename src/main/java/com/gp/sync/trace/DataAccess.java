package com.gp.sync.trace;

import com.gp.common.InfoId;

/**
 * Reads the data of an object of a schema, for tracing.
 */
public interface DataAccess {

	Object read(InfoId infoId);
}
