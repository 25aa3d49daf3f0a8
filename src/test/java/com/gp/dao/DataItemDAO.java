/*
 * Supplies the data_item specifics that the BaseDAO and DAOSupport defaults need: the key, the
 * column list, the value extraction and two row readers. create builds its INSERT from COLUMNS,
 * and delete, update and row pass an item_id condition to DAOSupport's generic methods.
 */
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
 * A caller's DAO over data_item; its mappers are built once and kept.
 */
@BindComponent
public class DataItemDAO extends DAOSupport implements BaseDAO<DataItem> {

    /**
     * The order here is the order of the INSERT columns in create and of the values getValues
     * returns; item_id is kept out because create adds it first.
     */
    static final String[] COLUMNS = {"item_gid", "item_name", "qty", "score", "active", "modifier_uid", "modify_time"};

    /**
     * Used where JDBI maps a ResultSet. The id comes from item_id, and binder then copies the
     * listed columns with the matching typed getter.
     */
    final RowMapper<DataItem> mapper = (rs, ctx) -> {
        DataItem info = new DataItem();
        info.setInfoId(IdKeys.getInfoId(DataItemKey.ITEM, rs.getLong("item_id")));
        binder(info, rs).setString("item_gid", "item_name").setInt("qty").setDouble("score")
                .setBoolean("active").setLong("modifier_uid").setTimestamp("modify_time");
        return info;
    };

    /**
     * Does the same mapping as mapper, but for DAOSupport's own RowParser path, so both routes
     * yield identical DataItem objects.
     */
    final DAOSupport.RowParser<DataItem> parser = (rp, ctx) -> {
        DataItem info = new DataItem();
        info.setInfoId(IdKeys.getInfoId(DataItemKey.ITEM, rp.getLong("item_id")));
        binder(info, rp).setString("item_gid", "item_name").setInt("qty").setDouble("score")
                .setBoolean("active").setLong("modifier_uid").setTimestamp("modify_time");
        return info;
    };

    @Override
    public Identifier getIdKey() {
        return DataItemKey.ITEM;
    }

    @Override
    public RowParser<DataItem> getRowParser() {
        return parser;
    }

    @Override
    public RowMapper<DataItem> getRowMapper() {
        return mapper;
    }

    @Override
    public String[] getColumns() {
        return COLUMNS;
    }

    @Override
    public Object[] getValues(DataItem info, String... cols) {
        BeanProxy proxy = BeanAccessor.getBeanMeta(DataItem.class).getBeanProxy();
        // Each value is read through the bean proxy by column name, so the returned array follows
        // the order of cols.
        return Arrays.stream(cols).map(col -> proxy.getProperty(info, col)).toArray();
    }

    @Override
    public int create(DataItem info) {
        // Every column gets a "?" placeholder: item_id first, then the 7 COLUMNS, which makes 8
        // placeholders and 8 params in the same order.
        InsertBuilder insert = insertSql().set("item_id", "?");
        Arrays.stream(COLUMNS).forEach(col -> insert.set(col, "?"));
        Object[] values = getValues(info, COLUMNS);
        Object[] params = new Object[values.length + 1];
        // The id must sit at index 0 to match item_id, which was set before the loop over COLUMNS.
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
    public int update(DataItem info) {
        return update(info, (ConditionBuilder cond) -> cond.and("item_id = " + info.getId()));
    }

    @Override
    public DataItem row(InfoId id) {
        // The cast makes the pair's value type Object, the form the row lookup receives.
        return row(KVPair.newPair("item_id", (Object) id.getId()));
    }
}
