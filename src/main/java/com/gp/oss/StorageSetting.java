/*
 * Pairs a storage type with its raw parameter map and converts the pair to and from JSON.
 * parseSetting reads a JSON object, removes the type entry, maps it to a StorageType and keeps the
 * rest as parameters. wrapSetting and asJson do the reverse by writing asMap, which copies the
 * parameters and adds the type name. getAccessorKey gives the key OssManager uses to cache and
 * share accessors.
 */
package com.gp.oss;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Enums;
import com.google.common.collect.Maps;
import com.gp.common.Storages;
import com.gp.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*! 
 *  数据存储的参数信息。
 * 针对不同的数据存储类型（参见{@link Storages.StorageType}配置方式有：
 * 1. DISK：本地硬盘
 *          参数：store_path 存储路径， temp_path 临时路径
 * 2. MINIO: 本地MINIO服务
 *          参数：endpoint 服务地址， bucket：缺省Bucket名称， access_key,secret_key: 访问密钥
 * 
 *  
 */
public class StorageSetting {
    
    static Logger LOGGER = LoggerFactory.getLogger(StorageSetting.class);

    private Map<String, Object> setting = null;
    
    private Storages.StorageType type;
    
    
    public StorageSetting(Storages.StorageType type,Map<String, Object> setting){
        this.type = type;
        this.setting = setting;
    }
    
    public Storages.StorageType getType() {
        return this.type;
    }
    
    public String getSetting(String key) {
        return (String)this.setting.get(key);
    }
    
    public <T> T  getSetting(String key,Class<T> clazz) {
        // The cast is unchecked, so a wrong clazz fails only where the value is later used, not
        // here.
        return (T)this.setting.get(key);
    }
    
    public String getAccessorKey() {
        String key;
        // MINIO keys differ by endpoint and DISK keys differ by store path, so each distinct
        // location gets its own accessor. Every other type shares "unknown".
        switch(this.type) {
        case MINIO:
            key = Storages.StorageType.MINIO+":"+this.setting.get(Storages.SettingKeys.Endpoint);
            break;
        case DISK:
            key = Storages.StorageType.DISK.name()+":"+this.setting.get(Storages.SettingKeys.StorePath);
            break;
        default:
            key = "unknown";
        }
        return key;
    }
    
    public Map<String, Object> asMap() {
        // Works on a copy, so adding the type entry leaves the held parameters unchanged.
        Map<String, Object> _setting = Maps.newHashMap(this.setting);
        _setting.put(Storages.SettingKeys.type, this.type.name());
        return _setting;
    }
    
    public String asJson() {
        return wrapSetting(this);
    }

    /**
     * 解析为一个存储配置JSON
     * @param setting
     * @return
     */
    public static StorageSetting parseSetting(String setting) {
        try {
            Map<String, Object> result = JsonUtils.JSON_MAPPER.readValue(setting,
                    new TypeReference<HashMap<String, Object>>() {
                    });
            // Removing the type keeps it out of the parameter map. An unknown name gives a null
            // type. A missing name makes getIfPresent throw, which is caught below.
            String type = (String)result.remove(Storages.SettingKeys.type);
            Storages.StorageType _type = Enums.getIfPresent(Storages.StorageType.class, type).orNull();  
            
            return new StorageSetting(_type,result);
        }
        catch (Exception e) {
            // Any parse failure is logged and null is returned, so callers must check for null.
            LOGGER.error("fail parse storage setting", e);
        }
        return null;
        
    }
    
    public static String wrapSetting(StorageSetting setting) {
        try {
            return JsonUtils.JSON_MAPPER.writeValueAsString(setting.asMap());
        }
        catch (Exception e) {
        }
        // Any serialization failure gives an empty JSON object instead of an exception.
        return "{}";
    }
}
