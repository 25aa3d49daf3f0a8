package com.gp.tran.plain;

import com.gp.db.BaseHandle;
import com.gp.db.JdbiTran;
import com.gp.svc.ServiceSupport;
import com.gp.svc.TranService;

/**
 * A service the build does not weave: JdbiTransformerTest weaves its class file bytes.
 */
public class PlainTranService extends ServiceSupport implements TranService {

    @JdbiTran
    public int add(String name, boolean fail) {
        try (BaseHandle h = getBaseHandle()) {
            h.update("INSERT INTO tran_plain (name) VALUES (?)", name);
        }
        if (fail) throw new IllegalStateException("fail " + name);
        return 1;
    }

    /** Protected: its woven inner method is private only. */
    @JdbiTran
    protected int addTwice(String name) {
        return add(name, false) + add(name + "2", false);
    }
}
