/*
 * Fluent contract for declaring a schema node, its trace key, attributes and nested children,
 * ending with build().
 */
package com.gp.sync.hier;

import java.util.function.Consumer;

public interface NodeBuilder {
	/**
	 * Sets the trace key, then sets attributes only if the array is not null.
	 */
	default NodeBuilder setTraceKeyAttrs(String key, String ...attrs) {
		this.setTraceKey(key);
		if(null != attrs) this.setAttrs(attrs);
		
		return this;
	}
	
	NodeBuilder setName(String name);
	NodeBuilder setMultiple(boolean multi);
	
	NodeBuilder setTraceKey(String key);
	NodeBuilder setAttrs(String ...attrs);
	NodeBuilder setNode(String name, Consumer<NodeBuilder> consumer);
	NodeMeta build();
}
