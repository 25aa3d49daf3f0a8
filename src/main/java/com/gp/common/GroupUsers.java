package com.gp.common;

import com.gp.info.BaseIdKey;
import com.gp.info.Principal;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The users and classification levels of groups.
 */
public class GroupUsers {

    /**
     * The classification levels, from the lowest to the highest.
     */
    public enum Classification {
        UNCLASSIFIED,
        CONFIDENTIAL,
        SECRET,
        TOP_SECRET
    }

    public static final String PSEUDO_USER = "pseudo";

    /**
     * The principal that stands for no real user.
     */
    public static Principal pseudo() {
        return new Principal(IdKeys.getInfoId(BaseIdKey.USER, -1L), PSEUDO_USER);
    }

    /**
     * The names of the levels up to and including the given one.
     */
    public static List<String> accessLevels(Classification level) {
        return Arrays.stream(Classification.values()).filter(c -> c.ordinal() <= level.ordinal())
                .map(Classification::name).collect(Collectors.toList());
    }
}
