/*
 * Holds one data_item row's own columns for DataItemDAO, which fills it from result sets and reads
 * it back by column name when writing. The boxed field types can hold null for columns with no
 * value.
 */
package com.gp.dao;

import com.gp.info.TraceableInfo;

public class DataItem extends TraceableInfo {

    private static final long serialVersionUID = 1L;

    private String itemGid;
    private String itemName;
    private Integer qty;
    private Double score;
    private Boolean active;

    public String getItemGid() { return itemGid; }
    public void setItemGid(String itemGid) { this.itemGid = itemGid; }
    public String getItemName() { return itemName; }
    public void setItemName(String itemName) { this.itemName = itemName; }
    public Integer getQty() { return qty; }
    public void setQty(Integer qty) { this.qty = qty; }
    public Double getScore() { return score; }
    public void setScore(Double score) { this.score = score; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
}
