/*
 * Instruct value keyed by schema and directive, used to look up registered stubs and processes.
 * wrap copies any Instruct into this type so that hash-map lookups use its hashCode.
 */
package com.gp.sync;

import com.google.common.base.Objects;
import com.gp.common.Instruct;
import com.gp.common.Instructs;

public class SyncInstruct implements Instruct {
	public SyncInstruct(String schema, String directive) {
		this.schema = schema;
		this.directive = directive;
	}
	
	/**
	 * Splits at the first colon, so "a:b:c" gives schema "a" and directive "b:c". Without a colon,
	 * both fields stay null.
	 */
	public SyncInstruct(String command) {
		int idx = command.indexOf(":");
		if(idx == -1) return;
		
		this.schema = command.substring(0, idx);
		this.directive = command.substring(idx +1);
	}
	
	@Override public String toString() { return schema +":"+ directive; }
	
	@Override public String schema() { return schema; }
	@Override public String directive() { return directive; }
	
	@Override
	public boolean equals(Object other) {
		if(other == this) return true;
		if(!(other instanceof Instruct)) return false;
		
		return Instruct.super.equals((Instruct)other);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(schema, directive);
	}
	
	public static SyncInstruct wrap(Instruct instruct) {
		return new SyncInstruct(instruct.schema(), instruct.directive());
	}
	
	public static final SyncInstruct SYN_HIER = wrap(Instructs.SYN_EXTN);
	/**
	 * Key under which SyncProcesses stores the fallback stub and process.
	 */
	public static final SyncInstruct UN_KWN = wrap(Instructs.UN_KWN);

	private String schema;
	private String directive;
}
