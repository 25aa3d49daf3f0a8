/*
 * Process-wide registry of node schemas and of the data access used to trace them. Root schemas
 * are declared through newSchemaBuilder, whose builder nests child nodes via setNode and registers
 * the root by name when build() is called. getNodeMeta then resolves a HierKey by taking its first
 * part as the root name and walking child nodes by the remaining part names. DataAccess objects
 * are registered per schema name and paired with the single shared TraceAccess by newDataTracer
 * and newDataAdapter.
 */
package com.gp.sync.hier;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.gp.sync.trace.DataAccess;
import com.gp.sync.trace.DataAdapter;
import com.gp.sync.trace.DataTracer;
import com.gp.sync.trace.TraceAccess;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HierSchema {
	static Logger LOGGER = LoggerFactory.getLogger(HierSchema.class);

	private final Map<String, NodeMeta> schemaMap = Maps.newHashMap();
	private final Map<String, DataAccess> dataAccessMap = Maps.newHashMap();
	private TraceAccess traceAccess = null;

	private static HierSchema instance = null;
	private HierSchema() {}
	public static HierSchema instance() {
		if(null == instance) {
			instance = new HierSchema();
		}
		
		return instance;
	}
	
	public void setTraceAccess(TraceAccess traceAccess) {
		this.traceAccess = traceAccess;
	}
	public TraceAccess getTraceAccess() { return traceAccess; }
	
	public void setDataAccess(String schema, DataAccess dataAccess) {
		this.dataAccessMap.put(schema, dataAccess);
	}
	
	public DataAccess getDataAccess(String schema) { return this.dataAccessMap.get(schema); }
	
	/**
	 * A schema with an existing name replaces the old one after a warning.
	 */
	public void addNodeMeta(NodeMeta meta) {
		if(schemaMap.containsKey(meta.getName())) {
			if(LOGGER.isWarnEnabled())
				LOGGER.warn("Schema: {} exists already.", meta.getName());
		}
		schemaMap.put(meta.getName(), meta);
	}
	
	public NodeMeta getNodeMeta(String schema) { return schemaMap.get(schema); }
	/**
	 * The key must have at least one part, since the root is read with get(0).
	 */
	public NodeMeta getNodeMeta(HierKey hkey) {
		// start from root
		List<HierKey.NodeKey> nkeys = hkey.getNodeKeys();
		HierKey.NodeKey rkey = nkeys.get(0);
		NodeMeta schemaMeta = schemaMap.get(rkey.getName());
		
		return traverse(nkeys, schemaMeta);
	}
	
	/*
	 * default to root schema
	 */
	public static NodeBuilder newSchemaBuilder(String name, String key, String ...attrs) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "schema name is required");
		
		// Root builder, so build() registers the result in this registry; internOnly is false in
		// the overloads that don't take it.
		NodeBuilder builder = new NodeAgent(true, false);
		builder.setName(name);
		builder.setTraceKeyAttrs(key, attrs);
		return builder;
	}
	
	public static NodeBuilder newSchemaBuilder(String name, String key) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "schema name is required");

		NodeBuilder builder = new NodeAgent(true, false);
		builder.setName(name);
		builder.setTraceKey(key);
		return builder;
	}
	
	public static NodeBuilder newSchemaBuilder(String name, String key, boolean internOnly) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "schema name is required");

		NodeBuilder builder = new NodeAgent(true, internOnly);
		builder.setName(name);
		builder.setTraceKey(key);
		return builder;
	}
	
	/*
	 * default to none-trace-key schema
	 */
	public static NodeBuilder newSchemaBuilder(String name) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "schema name is required");
		
		NodeBuilder builder = new NodeAgent(true, false);
		builder.setName(name);
		return builder;
	}

	public static NodeBuilder newSchemaBuilder(String name, boolean internOnly) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "schema name is required");

		NodeBuilder builder = new NodeAgent(true, internOnly);
		builder.setName(name);
		return builder;
	}

	/**
	 * Returns null when no DataAccess is registered for the schema. Otherwise it pairs that
	 * DataAccess with whatever TraceAccess is set at call time and records the schema name.
	 */
	public static DataTracer newDataTracer(String schema) {
		if(instance().getDataAccess(schema) == null) return null;

		DataTracer rtv = new DataTracer(HierSchema.instance().traceAccess, 
				HierSchema.instance().getDataAccess(schema));
		rtv.setSchema(schema);
		return rtv;
	}
	
	/**
	 * Same lookup as newDataTracer, but no schema name is set on the result.
	 */
	public static DataAdapter newDataAdapter(String schema) {
		if(instance().getDataAccess(schema) == null) return null;
		
		return new DataAdapter(HierSchema.instance().traceAccess, 
				HierSchema.instance().getDataAccess(schema));
	}
	
	/**
	 * A one-part key matches only when its name equals the root's. Longer keys skip index 0 and
	 * descend by name, returning null at the first missing child: root/a/b resolves root's child
	 * a, then a's child b.
	 */
	private NodeMeta traverse(List<HierKey.NodeKey> keys, NodeMeta rootMeta) {
		NodeMeta currMeta = rootMeta;
		if(keys.size() == 1) {
			return Objects.equals(keys.get(0).getName(), currMeta.getName()) ? currMeta : null;
		}
		
		for(int depth = 1; depth < keys.size(); depth++) {
			currMeta = currMeta.getNode(keys.get(depth).getName());
			if(null == currMeta)
				break;
		}
		
		return currMeta;
	}
	
	/**
	 * Builder behind NodeBuilder; root agents register themselves on build(), while child agents
	 * made by setNode do not.
	 */
	private static class NodeAgent implements NodeBuilder {
		NodeAgent(boolean root, boolean internOnly) {
			this.root = root;
			this.nodeMeta = new NodeMeta(null, internOnly);
		}
		NodeAgent(String nodeName) { this.nodeMeta = new NodeMeta(nodeName); }

		NodeMeta nodeMeta = null;
		
		@Override
		public NodeBuilder setTraceKey(String key) {
			this.nodeMeta.setTraceKey(key);
			return this;
		}

		@Override
		public NodeBuilder setAttrs(String ...attrs) {
			this.nodeMeta.setAttrs(Sets.newHashSet(attrs));
			return this;
		}

		/**
		 * The child name is set after the consumer runs, so a setName inside the consumer is
		 * overridden. The child meta is then appended to this node's children.
		 */
		@Override
		public NodeBuilder setNode(String name, Consumer<NodeBuilder> consumer) {
			NodeAgent agent = new NodeAgent(name);
			consumer.accept(agent);
			NodeMeta _meta = agent.nodeMeta;
			_meta.setName(name);
			this.nodeMeta.getNodes().add(_meta);
			return this;
		}

		@Override
		public NodeMeta build() {
			if(root) HierSchema.instance().addNodeMeta(this.nodeMeta);
			return this.nodeMeta;
		}

		@Override
		public NodeBuilder setName(String name) {
			this.nodeMeta.setName(name);
			return this;
		}

		private boolean root = false;

        @Override
        public NodeBuilder setMultiple(boolean multi) {
            this.nodeMeta.setMultiple(multi);
            return this;
        }
	}
}
