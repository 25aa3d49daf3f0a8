/*
 * Ranks a class by the first matching supertype, checking from the highest priority down. The
 * order matters: a class assignable to both ExtendDAO and BaseDAO gets 4000, not 2000, because the
 * ExtendDAO check runs first.
 */
package com.gp.common;

import com.gp.dao.BaseDAO;
import com.gp.dao.ExtendDAO;
import com.gp.svc.ActionSupport;
import com.gp.svc.BaseService;
import com.gp.svc.LinkerSupport;

public class Services {
    private Services() { }

    public static Integer calcPriority(Class<?> clazz) {
        if (ActionSupport.class.isAssignableFrom(clazz)) return 10000;
        if (LinkerSupport.class.isAssignableFrom(clazz)) return 8000;
        if (BaseService.class.isAssignableFrom(clazz)) return 6000;
        if (ExtendDAO.class.isAssignableFrom(clazz)) return 4000;
        if (BaseDAO.class.isAssignableFrom(clazz)) return 2000;
        return 1000;
    }

}
