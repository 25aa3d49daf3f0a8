/*
 * Carries a user's id and username as one serializable value. Both are set only by the
 * constructor, since the class has no setters, so a principal never changes after it is made.
 */
package com.gp.info;

import com.gp.common.InfoId;

import java.io.Serializable;

/**
 * The user on whose behalf a service runs.
 */
public class Principal implements Serializable {

    private static final long serialVersionUID = 1L;

    private InfoId userId;

    private String username;

    public Principal(InfoId userId, String username) {
        this.userId = userId;
        this.username = username;
    }

    public InfoId getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }
}
