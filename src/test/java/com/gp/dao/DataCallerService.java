package com.gp.dao;

import com.gp.bind.BindAutowired;
import com.gp.bind.BindComponent;
import com.gp.svc.BaseService;
import com.gp.svc.CommonService;
import com.gp.svc.ServiceSupport;

/**
 * A service (priority 6000) injected with the DAO (2000) and CommonService (annotated 5980):
 * both exist only if the scanner creates them first.
 */
@BindComponent
public class DataCallerService extends ServiceSupport implements BaseService {

    @BindAutowired
    DataItemDAO itemDao;

    @BindAutowired
    CommonService commonService;
}
