package com.gp.mq;

import java.io.Serializable;

/**
 * The message published and consumed, sent as Java serialized bytes; the payload must be
 * serializable too.
 */
public class MQMesg implements Serializable {

    private static final long serialVersionUID = 1L;

    private Serializable payload;

    public MQMesg(Serializable payload) {
        this.payload = payload;
    }

    public Serializable getPayload() {
        return payload;
    }
}
