/*
 * Shared constants for file storage: the default storage id, the backend kinds, the availability
 * states and the setting key names.
 */
package com.gp.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Storages {
    static Logger LOGGER = LoggerFactory.getLogger(Storages.class);

    public final static int DEFAULT_STORAGE_ID = 1;

    public enum StorageType {DISK, MINIO}

    public enum StorageState {
        /**
         * 00. OPEN 正常可用
         * 01. CLOSE 暂停使用
         * 02. FULL 空间不足
         */
        OPEN, CLOSE, FULL;
    }

    /**
     * String keys under which a storage's individual settings are stored and read; the values are
     * the literal keys, so renaming one breaks existing settings.
     */
    public static class SettingKeys {
        public final static String type = "type";

        public final static String StorePath = "store_path";

        public final static String Endpoint = "endpoint";

        public final static String AccessKey = "access_key";

        public final static String AccessSecret = "access_secret";

        public final static String DefaultBucket = "default_bucket";
    }
}
