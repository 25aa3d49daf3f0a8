package com.gp.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * The id of an info: the identifier of its table and the id in that table.
 */
public class InfoId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Identifier idKey;
    private final Long id;

    public InfoId(Identifier idKey, Long id) {
        this.idKey = idKey;
        this.id = id;
    }

    public Identifier getIdKey() {
        return idKey;
    }

    public Long getId() {
        return id;
    }

    public String getIdColumn() {
        return idKey.idColumn();
    }

    /**
     * A two-level directory path worked out from the id alone, e.g. "07/3a".
     */
    public String hashPath() {
        int hash = Long.hashCode(id * 0x9E3779B97F4A7C15L);
        return String.format("%02x/%02x", (hash >>> 8) & 0xff, hash & 0xff);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InfoId)) return false;
        InfoId that = (InfoId) other;
        return Objects.equals(idKey.schema(), that.idKey.schema()) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(idKey.schema(), id);
    }

    @Override
    public String toString() {
        return idKey.schema() + ":" + id;
    }
}
