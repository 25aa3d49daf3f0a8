/*
 * Turns a condition plus alias into either plain text or a nested key/value pair.
 */
package com.gp.filter;

import com.gp.common.KVPair;

/**
 * make customized condition clause construct
 */
public interface CondBuilder {
    String clausePlain(FilterCond cond, String alias);

    KVPair<String, KVPair<String, Object>> clausePair(FilterCond cond, String alias);
}
