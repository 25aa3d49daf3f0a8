/*
 * Registry that maps instructs to SyncStub and SyncProcess handlers and dispatches calls to them.
 * Callers register a handler under one or more instructs, or under none to make it the fallback
 * stored at SyncInstruct.UN_KWN. assembly, callback and perform wrap the incoming instruct, look
 * for an exact match and otherwise use that fallback. A later registration for the same key
 * replaces the earlier one.
 */
package com.gp.sync;

import com.google.common.collect.Maps;
import com.gp.common.InfoId;
import com.gp.common.Instruct;
import com.gp.common.Instructs;
import com.gp.exception.BaseException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncProcesses {
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncProcesses.class);
	/**
	 * Created lazily on the first instance() call and shared afterwards.
	 */
	private static SyncProcesses Instance;
	private SyncProcesses() {}

	private final Map<SyncInstruct, SyncStub> stubMap = Maps.newHashMap();
	private final Map<SyncInstruct, SyncProcess> processMap = Maps.newHashMap();

	public static SyncProcesses instance() {
		if (Instance == null)
			Instance = new SyncProcesses();

		return Instance;
	}

	/**
	 * Each key is wrapped into a SyncInstruct, so lookups match on schema and directive whatever
	 * Instruct type is passed.
	 */
	public void register(SyncStub stub, Instruct... keys) {
		if (null == keys || keys.length == 0) {
			stubMap.put(SyncInstruct.UN_KWN, stub);
		} else {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Register sync-stub on: {}", (keys == null) ? Instructs.UN_KWN : keys);

			for (Instruct key : keys) {
				stubMap.put(SyncInstruct.wrap(key), stub);
			}
		}
	}

	public void register(SyncProcess process, Instruct... keys) {
		if (null == keys || keys.length == 0) {
			processMap.put(SyncInstruct.UN_KWN, process);
		} else {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Register sync-process on: {}", (keys == null) ? Instructs.UN_KWN : keys);

			for (Instruct key : keys) {
				processMap.put(SyncInstruct.wrap(key), process);
			}
		}
	}

	/**
	 * callback reads the same stubMap, so the stub chosen here also serves callbacks for this
	 * instruct. The original instruct, not the fallback key, is passed on to the handler.
	 */
	public SyncRoute assembly(Instruct instruct, InfoId objectId, Map<String, Object> payload) throws BaseException {
		SyncStub assembler = stubMap.get(SyncInstruct.wrap(instruct));
		if (assembler == null) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Use default sync-stub to assembly on event: {}", instruct);

			assembler = stubMap.get(SyncInstruct.UN_KWN);
		} else {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Use sync-stub to assembly on event: {}", instruct);
		}

		return assembler.assembly(instruct, objectId, payload);
	}

	public void callback(Instruct instruct, String traceCode, String state, String result) throws BaseException {
		SyncStub assembler = stubMap.get(SyncInstruct.wrap(instruct));
		if (assembler == null) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Use default sync-stub to callback on event: {}", instruct);

			assembler = stubMap.get(SyncInstruct.UN_KWN);
		} else {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Use sync-stub to callback on event: {}", instruct);
		}

		assembler.callback(instruct, traceCode, state, result);
	}

	public String perform(Instruct instruct, String payloadJson, String traceCode) throws BaseException {
		SyncProcess process = processMap.get(SyncInstruct.wrap(instruct));
		if (process == null) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Use default sync-process to perform on event: {}", instruct);

			process = processMap.get(SyncInstruct.UN_KWN);
		} else {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Use sync-process to perform on event: {}", instruct);
		}

		return process.perform(instruct, payloadJson, traceCode);
	}

	/**
	 * Checks exact registrations only, so an instruct that would be served by the fallback handler
	 * gives false.
	 */
	public boolean support(Instruct instruct, boolean process) {
		if (process) {
			return processMap.containsKey(SyncInstruct.wrap(instruct));
		} else {
			return stubMap.containsKey(SyncInstruct.wrap(instruct));
		}
	}
}
