package com.gp.common;

import com.gp.info.BaseIdKey;

/**
 * Creates and checks the info ids.
 */
public class IdKeys {

    public static InfoId getInfoId(Identifier idKey, Long id) {
        return new InfoId(idKey, id);
    }

    /**
     * The name is the one of a {@link BaseIdKey} constant.
     */
    public static InfoId getInfoId(String idKeyName, Long id) {
        return new InfoId(BaseIdKey.valueOf(idKeyName), id);
    }

    public static boolean isValidId(InfoId infoId) {
        return null != infoId && null != infoId.getId() && infoId.getId() > 0;
    }
}
