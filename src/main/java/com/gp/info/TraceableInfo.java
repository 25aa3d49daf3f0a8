package com.gp.info;

import com.google.common.base.CaseFormat;
import com.google.common.collect.Maps;
import com.gp.bean.BeanAccessor;
import com.gp.bean.BeanMeta;
import com.gp.bean.BeanProxy;
import com.gp.common.InfoId;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * An info bean with its id and the modifier and modify time columns.
 */
public class TraceableInfo extends BaseInfo {

    private static final long serialVersionUID = 1L;

    private InfoId infoId;

    private Long modifierUid;

    private Date modifyTime;

    private final FilterMode filter = new FilterMode();

    public InfoId getInfoId() {
        return infoId;
    }

    public void setInfoId(InfoId infoId) {
        this.infoId = infoId;
    }

    /**
     * The id of the info id, null without one.
     */
    public Long getId() {
        return null == infoId ? null : infoId.getId();
    }

    public Long getModifierUid() {
        return modifierUid;
    }

    public void setModifierUid(Long modifierUid) {
        this.modifierUid = modifierUid;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public FilterMode getFilter() {
        return filter;
    }

    public void setProperty(String name, Object value) {
        setBaseProperty(name, value);
    }

    /**
     * The snake_case names and values of the fields, of every read-write property when none is
     * given; the info id is keyed "info_id".
     */
    public Map<String, Object> toMap(String... fields) {
        BeanMeta meta = BeanAccessor.getBeanMeta(getClass());
        BeanProxy proxy = meta.getBeanProxy();
        Collection<String> names = (null == fields || fields.length == 0) ? meta.getPropertyNames() : Arrays.asList(fields);
        Map<String, Object> map = Maps.newLinkedHashMap();
        for (String name : names) {
            String prop = meta.getPropertyName(name);
            map.put(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, prop), proxy.getProperty(this, prop));
        }
        return map;
    }
}
