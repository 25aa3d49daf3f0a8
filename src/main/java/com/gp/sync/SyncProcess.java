/*
 * Handler picked by instruct in SyncProcesses to act on a payload.
 */
package com.gp.sync;

import com.gp.common.Instruct;
import com.gp.exception.BaseException;

public interface SyncProcess {
	String perform(Instruct instruct, String payloadJson, String traceCode) throws BaseException;
}
