/*
 * Handler that builds a SyncRoute for an instruct; callback defaults to doing nothing, so only
 * assembly must be written.
 */
package com.gp.sync;

import com.gp.common.InfoId;
import com.gp.common.Instruct;
import com.gp.exception.BaseException;

import java.util.Map;

public interface SyncStub {
	SyncRoute assembly(Instruct instruct, InfoId objectId, Map<String, Object> payload) throws BaseException;
	default void callback(Instruct instruct, String traceCode, String state, String result) throws BaseException {}
}
