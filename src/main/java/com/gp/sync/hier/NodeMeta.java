package com.gp.sync.hier;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The meta of a node in a hierarchy schema: its name, trace key, attributes and child nodes.
 */
public class NodeMeta {

	private String name;

	private String traceKey;

	private Set<String> attrs;

	private boolean multiple = false;

	private final boolean internOnly;

	private final List<NodeMeta> nodes = Lists.newArrayList();

	public NodeMeta(String name) {
		this(name, false);
	}

	public NodeMeta(String name, boolean internOnly) {
		this.name = name;
		this.internOnly = internOnly;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTraceKey() {
		return traceKey;
	}

	public void setTraceKey(String traceKey) {
		this.traceKey = traceKey;
	}

	public Set<String> getAttrs() {
		return attrs;
	}

	public void setAttrs(Set<String> attrs) {
		this.attrs = attrs;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public boolean isInternOnly() {
		return internOnly;
	}

	/**
	 * The live list of child nodes.
	 */
	public List<NodeMeta> getNodes() {
		return nodes;
	}

	/**
	 * The child node of the name, or null.
	 */
	public NodeMeta getNode(String name) {
		return nodes.stream().filter(n -> Objects.equals(n.getName(), name)).findFirst().orElse(null);
	}
}
