/*
 * Maps each endpoint, matched against an instruct's schema, to the directive names allowed there;
 * addPermission fills the map and checkPermission reads it. A schema with no entry or an empty set
 * is open to every directive.
 */
package com.gp.dac;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.gp.common.Grants;
import com.gp.common.Instruct;

import java.util.Map;
import java.util.Set;

/**
 * 控制菜单权限
 * 
 */
public class RoleAccess {
	private final Map<String, Set<String>> permMap = Maps.newHashMap();

	/**
	 * The endpoint is registered even with no perms, so addPermission("user") alone leaves "user"
	 * open; null or empty perm strings are dropped.
	 */
	public void addPermission(String endpoint, String... perms) {
		if (!permMap.containsKey(endpoint)) {
			permMap.put(endpoint, Sets.newHashSet());
		}
		if (null == perms) {
			return;
		}
		for (String p : perms) {
			if (!Strings.isNullOrEmpty(p)) {
				permMap.get(endpoint).add(p);
			}
		}
	}

	public Grants.CheckState checkPermission(final Instruct instruct, final Object args) {
		String schema = instruct.schema();
		String directive = instruct.directive();
		// 未指定权限，则默认可访问
		if (permMap.isEmpty()) {
			return Grants.CheckState.GRANT;
		}
		if (permMap.get(schema) == null) {
			return Grants.CheckState.GRANT;
		}
		if (permMap.get(schema).isEmpty()) {
			return Grants.CheckState.GRANT;
		}
		// Example: after addPermission("user", "read"), "read" on "user" gives PASS, "write" gives
		// REJECT, and any directive on "dept" gives GRANT.
		return permMap.get(schema).contains(directive) ? Grants.CheckState.PASS : Grants.CheckState.REJECT;
	}

}
