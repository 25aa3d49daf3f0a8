/*
 * Path key made of named nodes, each with an optional key value, written as "a[1]/b/c[7]". Keys
 * are built by newHierKey or the concat methods, or parsed from such a string by getHierKey.
 * toString produces the same form, and equals and hashCode compare that string, so two keys with
 * equal text are equal.
 */
package com.gp.sync.hier;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.gp.common.KVPair;
import com.gp.exception.AbnormalException;

import java.util.List;
import java.util.stream.Collectors;

public class HierKey {
	public static class NodeKey {
		private String name;
		private String key;
		
		private NodeKey(String node, String key) {
			this.name = node;
			this.key = key;
		}
		
		private NodeKey(String part) {
			KVPair<String, String> rtv = HierKey.parseNodeKey(part);
			this.name = rtv.getKey();
			this.key = rtv.getValue();
		}

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}

		/**
		 * Omits the brackets when key is null or empty, so name "b" with key "" prints as plain
		 * "b".
		 */
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(this.name);
			if(!Strings.isNullOrEmpty(this.key)) {
				buf.append('[').append(this.key).append(']');
			}

			return buf.toString();
		}
	}

	private final List<NodeKey> parts = Lists.newLinkedList();
	
	private HierKey(String node, String key) {
		parts.add(new NodeKey(node, key));
	}
	
	private HierKey() {}
	
	public HierKey concatKey(String node, String key) {
		parts.add(new NodeKey(node, key));
		return this;
	}
	
	public HierKey concatPath(String ...nodes) {
		for(String node : nodes) 
			parts.add(new NodeKey(node, null));
		
		return this;
	}
	
	/**
	 * Walks the given names from the root and throws if any differs from the stored part, then
	 * sets key on the part matching the last name. On a/b/c, setNodeKey("9", "a", "b") gives
	 * a/b[9]/c. More names than parts makes parts.get throw.
	 */
	public HierKey setNodeKey(String key, String ...nodes) {
		for(int i = 0; i < nodes.length; i++) {
			HierKey.NodeKey nkey = parts.get(i);
			if(!Objects.equal(nkey.getName(), nodes[i])) {
				throw new AbnormalException("path:"+ nkey.getName() +" not exist");
			}
			if(i == nodes.length -1) {
				nkey.setKey(key);
			}
		}
		
		return this;
	}
	
	public List<NodeKey> getNodeKeys() { return parts; }
	public int getNodeLength() { return parts.size(); }
	public NodeKey getRootNode() { return (null != parts && parts.size() >0) ? parts.get(0) : null; }
	public NodeKey getPathNode(String path) {
		return (null != parts && parts.size() >0) ? 
				parts.stream().filter(p -> Objects.equal(p.name, path)).findFirst().orElse(null) : null;
	}
	public NodeKey getLastNode() {
		return (null != parts && parts.size() >0) ? 
				parts.get(parts.size() -1) : null;
	}
	
	@Override 
	public String toString() { return Joiner.on("/").join(parts); }
	
	@Override
	public boolean equals(Object other) {
		if(other == this) return true;
		if(!(other instanceof HierKey)) return false;
		HierKey that = ((HierKey) other);
		return Objects.equal(this.toString(), that.toString());
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(this.toString());
	}
	
	/**
	 * The key value goes on the last node only. newHierKey("7", "a", "b", "c") gives a/b/c[7], a
	 * single name gets the value directly, and no names returns null.
	 */
	public static HierKey newHierKey(String keyValue, String ...nodes) {
		HierKey key = null;
		if(nodes.length >= 1) {
			key = new HierKey(nodes[0], nodes.length == 1 ? keyValue : null);
			for(int i = 1; i < nodes.length; i++) {
				if(i == nodes.length -1) key.concatKey(nodes[i], keyValue);
				else key.concatPath(nodes[i]);
			}
		}
		
		return key;
	}
	
	/**
	 * Splits on every slash and keeps empty segments, so "a[1]//b" yields three parts.
	 */
	public static HierKey getHierKey(String routePaths) {
		List<String> paths = Lists.newArrayList();
		
		int startPos = 0;
		int breakPos;
		while(startPos >= 0) {
			breakPos = routePaths.indexOf("/", startPos);
			if(breakPos < 0) {
				paths.add(routePaths.substring(startPos));
				break;
			}
			paths.add(routePaths.substring(startPos, breakPos));
			startPos = breakPos +1;
		}
		
		List<NodeKey> keys = paths.stream().map(path -> new NodeKey(path)).collect(Collectors.toList());
		HierKey key = new HierKey();
		key.parts.addAll(keys);
		
		return key;
	}
	
	/**
	 * Trims the text, then takes the name before the first '[' and the key between it and the last
	 * ']', so " a[x] " gives name "a" and key "x".
	 */
	private static KVPair<String, String> parseNodeKey(String pathStr) {
		String _path = pathStr.trim();
		int pos = _path.indexOf('[');
		if(pos >= 0) {
			String node = _path.substring(0, pos);
			String key = _path.substring(pos +1, _path.lastIndexOf(']'));
			
			return KVPair.newPair(node, key);
		} else {
			return KVPair.newPair(_path);
		}
	}
	
}
