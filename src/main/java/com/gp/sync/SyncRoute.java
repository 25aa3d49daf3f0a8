/*
 * Destination set for one sync, mapping each origin to the gids it targets, plus the data to send.
 */
package com.gp.sync;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.gp.common.Syncs.SyncOrigin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class SyncRoute {
	private Map<SyncOrigin, Set<String>> destMap = Maps.newHashMap();
	private Map<String, Object> syncData = Maps.newHashMap();

	public SyncRoute() {}

	/*
	 * for GLOBAL Origin
	 */
	public SyncRoute(SyncOrigin origin) {
		setDestKey(origin, "");
	}

	public SyncRoute(SyncOrigin origin, String gid) {
		setDestKey(origin, gid);
	}

	/**
	 * GLOBAL always maps to a new empty set, dropping any gids added before. CENTER, NODE and
	 * INTERN collect gids: NODE with "g1" then "g2" gives {g1, g2}. Other origins are ignored.
	 */
	public void setDestKey(SyncOrigin origin, String gid) {
		switch (origin) {
		case GLOBAL:	// global origin is without gid
			destMap.put(origin, Sets.newHashSet());
			break;
		case CENTER:
		case NODE:
		case INTERN:
			if (!destMap.containsKey(origin)) {
				destMap.put(origin, Sets.newHashSet(gid));
			} else {
				destMap.get(origin).add(gid);
			}
			break;
		default:
			break;
		}
	}

	public Collection<SyncOrigin> getDestOrigins() { return destMap.keySet(); }
	public Map<String, Object> getSyncData() { return syncData; }
	public void setSyncData(Map<String, Object> syncData) { this.syncData = syncData; }
	public boolean isTargetDest(SyncOrigin origin) { return destMap.containsKey(origin); }
	/**
	 * Returns the live set, or null for an origin never targeted.
	 */
	public Set<String> getDestKey(SyncOrigin origin) { return destMap.get(origin); }
}
