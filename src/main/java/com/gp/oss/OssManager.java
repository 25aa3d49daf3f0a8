/*
 * Caches OSS accessors by name in one lazily created, shared instance. Accessors come in through
 * register or, for MINIO settings, are built on demand from a StorageSetting. Built accessors are
 * cached under the setting's accessor key, so settings with the same endpoint share one accessor.
 */
package com.gp.oss;

import com.google.common.collect.Maps;
import com.gp.common.Storages;
import com.gp.oss.access.MinioAccessor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssManager {
    
    static Logger LOGGER = LoggerFactory.getLogger(OssManager.class);

    
    private final Map<String, OssAccessor> accesses = Maps.newHashMap();
    
    private static OssManager Instance;

    
    private OssManager(){}
    
    public static OssManager instance() {
        if(null == Instance) {
            Instance = new OssManager();
        }
        return Instance;
    }
    
    /**
     * 
     * 注册ACCESSOR
     *
     * @param name
     * @param accessor
     */
    public void register(String name, OssAccessor accessor) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("register oss accessor: {}",name);
        }
        // Registering a name that already exists replaces the earlier accessor.
        accesses.put(name,accessor);
    }
    
    public OssAccessor getAccessor(String name) {
        return this.accesses.get(name);
    }
    
    /**
     * 
     * 根据存储配置获得Accessor，目前仅支持MINIO
     *
     * @param setting
     * @return
     */
    public OssAccessor getAccessor(StorageSetting setting) {
        // A registered accessor is found here if its name equals the setting's accessor key.
        OssAccessor accessor = this.accesses.get(setting.getAccessorKey());
        if(null != accessor) {
            return accessor;
        }
        
        if(Storages.StorageType.MINIO==setting.getType()) {
            accessor = new MinioAccessor(setting);
            this.accesses.put(setting.getAccessorKey(), accessor);
        }
        // Returns null for any non-MINIO type that was not registered under its accessor key
        // beforehand.
        return accessor;
    }
}
