package com.gp.dao;

import com.gp.bean.BeanAccessor;
import com.gp.bean.BeanProxy;
import com.gp.bind.BindComponent;
import com.gp.common.IdKeys;
import com.gp.common.Identifier;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.db.BaseHandle;
import com.gp.sql.common.ConditionBuilder;
import com.gp.sql.insert.InsertBuilder;

import java.util.Arrays;

import org.jdbi.v3.core.mapper.RowMapper;

/**
 * A caller's DAO over t3_item; its mappers are built once and kept.
 */
@BindComponent
public class DataItemDAO extends DAOSupport implements BaseDAO<T3Item> {

    static final String[] COLUMNS = {"item_gid", "item_name", "qty", "score", "active", "modifier_uid", "modify_time"};

    final RowMapper<T3Item> mapper = (rs, ctx) -> {
        T3Item info = new T3Item();
        info.setInfoId(IdKeys.getInfoId(T3Key.ITEM, rs.getLong("item_id")));
        binder(info, rs).setString("item_gid", "item_name").setInt("qty").setDouble("score")
                .setBoolean("active").setLong("modifier_uid").setTimestamp("modify_time");
        return info;
    };

    final DAOSupport.RowParser<T3Item> parser = (rp, ctx) -> {
        T3Item info = new T3Item();
        info.setInfoId(IdKeys.getInfoId(T3Key.ITEM, rp.getLong("item_id")));
        binder(info, rp).setString("item_gid", "item_name").setInt("qty").setDouble("score")
                .setBoolean("active").setLong("modifier_uid").setTimestamp("modify_time");
        return info;
    };

    @Override
    public Identifier getIdKey() {
        return T3Key.ITEM;
    }

    @Override
    public RowParser<T3Item> getRowParser() {
        return parser;
    }

    @Override
    public RowMapper<T3Item> getRowMapper() {
        return mapper;
    }

    @Override
    public String[] getColumns() {
        return COLUMNS;
    }

    @Override
    public Object[] getValues(T3Item info, String... cols) {
        BeanProxy proxy = BeanAccessor.getBeanMeta(T3Item.class).getBeanProxy();
        return Arrays.stream(cols).map(col -> proxy.getProperty(info, col)).toArray();
    }

    @Override
    public int create(T3Item info) {
        InsertBuilder insert = insertSql().set("item_id", "?");
        Arrays.stream(COLUMNS).forEach(col -> insert.set(col, "?"));
        Object[] values = getValues(info, COLUMNS);
        Object[] params = new Object[values.length + 1];
        params[0] = info.getId();
        System.arraycopy(values, 0, params, 1, values.length);
        try (BaseHandle handle = getBaseHandle()) {
            return handle.update(insert.build(), params);
        }
    }

    @Override
    public int delete(InfoId id, boolean caching) {
        return delete(KVPair.newPair("item_id", id.getId()));
    }

    @Override
    public int update(T3Item info) {
        return update(info, (ConditionBuilder cond) -> cond.and("item_id = " + info.getId()));
    }

    @Override
    public T3Item row(InfoId id) {
        return row(KVPair.newPair("item_id", (Object) id.getId()));
    }
}
