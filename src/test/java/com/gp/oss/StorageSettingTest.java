/*
 * Checks that JSON settings parse into a type plus values keyed by the JSON field names and
 * survive a round trip through asJson. It also checks that the accessor key joins the type with
 * the endpoint or store path, that text which is not JSON parses to null, and that a DISK setting
 * gets no object storage accessor.
 */
package com.gp.oss;

import com.gp.common.Storages.StorageType;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StorageSettingTest {

    @Test
    void jsonRoundTripAndAccessorKey() {
        StorageSetting minio = StorageSetting.parseSetting(
                "{\"type\":\"MINIO\",\"endpoint\":\"http://127.0.0.1:9000\",\"default_bucket\":\"docs\"}");
        assertEquals(StorageType.MINIO, minio.getType());
        assertEquals("docs", minio.getSetting("default_bucket"));
        // For MINIO the key is the type, a colon and the endpoint; for DISK below it uses
        // store_path instead.
        assertEquals("MINIO:http://127.0.0.1:9000", minio.getAccessorKey());

        StorageSetting again = StorageSetting.parseSetting(minio.asJson());
        assertEquals(minio.getType(), again.getType());
        assertEquals(minio.asMap(), again.asMap());

        StorageSetting disk = StorageSetting.parseSetting(
                new StorageSetting(StorageType.DISK, Map.of("store_path", "/data/gp")).asJson());
        assertEquals(StorageType.DISK, disk.getType());
        assertEquals("DISK:/data/gp", disk.getAccessorKey());
        // only MINIO has an object storage accessor
        assertNull(OssManager.instance().getAccessor(disk));

        // Text that is not JSON yields null rather than an exception.
        assertNull(StorageSetting.parseSetting("not json"));
    }
}
