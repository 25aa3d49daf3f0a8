/*
 * Marker interface adding no members to BaseService.
 */
package com.gp.svc;

public interface TranService extends BaseService {}
