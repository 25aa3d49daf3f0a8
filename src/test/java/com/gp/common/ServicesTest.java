/*
 * Checks that Services.calcPriority ranks a class by its kind: ActionSupport 10000, LinkerSupport
 * 8000, BaseService 6000, ExtendDAO 4000, BaseDAO 2000, and a plain class such as String 1000.
 */
package com.gp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gp.dao.BaseDAO;
import com.gp.dao.ExtendDAO;
import com.gp.svc.ActionSupport;
import com.gp.svc.BaseService;
import com.gp.svc.LinkerSupport;

import java.util.List;

import org.junit.jupiter.api.Test;

class ServicesTest {

    @Test
    void priorityFollowsTheKindOfClass() {
        List<Class<?>> kinds = List.of(ActionSupport.class, LinkerSupport.class, BaseService.class,
                ExtendDAO.class, BaseDAO.class, String.class);
        assertEquals(List.of(10000, 8000, 6000, 4000, 2000, 1000), kinds.stream().map(Services::calcPriority).toList());
    }
}
