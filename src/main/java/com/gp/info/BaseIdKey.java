/*
 * Lists the base info tables as Identifier keys. Each constant holds its id column and builds its
 * table name from the shared prefix and its lowercased constant name. Three of them also name a
 * trace column that holds a global id.
 */
package com.gp.info;

import com.gp.common.Identifier;

/**
 * 基础信息ID对应的表结构IdKey定义
 *
 */
public enum BaseIdKey  implements Identifier {
    
    BLIND("blind_id"),       //暗号信息
    BINARY("binary_id"),     //文件信息
    CLIENT("client_id"),     //客户端信息
    USER("user_id"),         //用户信息
    SOURCE("source_id"),     //数据源信息
    ENTITY("entity_id"),     //实体数据信息
    TOKEN("token_id"),       //访问令牌信息
    SYS_OPTION("sys_opt_id"),//系统参数
    SEQ_NO("seq_id"),        //序号信息
    OPERATION("oper_id"),    //操作信息
    AUDIT("audit_id"),       //审计信息
    DICTIONARY("dict_id"); //数据字典信息
    
    private final String idColumn;
    
    BaseIdKey(String idColumn) {
        this.idColumn = idColumn;
    }
    
    @Override
    public String schema() {
        // For example, USER gives TBL_PREFIX followed by "user", so renaming a constant also
        // renames its table.
        return Identifier.TBL_PREFIX + name().toLowerCase();
    }

    @Override
    public String idColumn() {
       return this.idColumn;
    }

    @Override
    public String traceColumn() {
        switch(this) {
        case USER:
            return "user_gid";
        case SOURCE:
            return "node_gid";
        case ENTITY:
            return "entity_gid";
        // Kinds with no trace column return an empty string, not null.
        default:
            return "";
        }
    }

}
