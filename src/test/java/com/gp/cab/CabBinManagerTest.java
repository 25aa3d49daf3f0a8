/*
 * Exercises CabBinManager filling and dumping binaries on a local disk store and on an object
 * store served in-process by S3Server. A fake IStorageService, installed before each test, answers
 * from two maps. Each test therefore first registers a binary's setting and, optionally, its meta
 * through binary() before calling the manager. Whole and ranged transfers are checked by the file
 * on disk or by the bytes written to the shared output stream. The error tests expect
 * BaseException when a setting, meta, file or object is absent.
 */
package com.gp.cab;

import com.gp.common.Binaries;
import com.gp.common.IdKeys;
import com.gp.common.InfoId;
import com.gp.common.Storages.StorageType;
import com.gp.exception.BaseException;
import com.gp.info.BaseIdKey;
import com.gp.oss.ContentRange;
import com.gp.oss.OssManager;
import com.gp.oss.S3Server;
import com.gp.oss.StorageSetting;
import com.gp.oss.access.MinioAccessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class CabBinManagerTest {

    /**
     * The bucket is created once in start and shared by every object-store test.
     */
    static final String BUCKET = "test-cab";
    /**
     * The server is static because it is started once per class in start and closed in stop.
     */
    static S3Server server;

    /** The caller's storage service: a setting and a meta per binary. */
    final Map<InfoId, StorageSetting> settings = new HashMap<>();
    final Map<InfoId, CabBinMeta> metas = new HashMap<>();
    /**
     * The manager comes from instance(); init gives it a new storage service before every test.
     */
    final CabBinManager manager = CabBinManager.instance();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @TempDir
    Path root;

    @BeforeAll
    static void start() throws Exception {
        server = new S3Server();
        OssManager.instance().getAccessor(server.setting(BUCKET)).makeBucket(BUCKET);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @BeforeEach
    void init() {
        // The service is installed again before every test because JUnit makes a new test instance
        // per method. Without this, the anonymous class would still read the maps of an earlier
        // instance.
        manager.initial(new IStorageService() {
            public StorageSetting getStorageSetting(InfoId binaryId) { return settings.get(binaryId); }
            public CabBinMeta getBinaryMeta(InfoId binaryId) { return metas.get(binaryId); }
            public InfoId newRawBinary(CabBinMeta binMeta) { return null; }
        });
    }

    /**
     * Registers the setting under the binary id. Only when location is non-null does it also
     * register a text/plain meta with that location and size. A null location leaves the binary
     * without meta, which the error tests use.
     */
    InfoId binary(long id, StorageSetting setting, String location, long size) {
        InfoId binaryId = IdKeys.getInfoId(BaseIdKey.BINARY, id);
        settings.put(binaryId, setting);
        if (location != null) {
            CabBinMeta meta = new CabBinMeta();
            meta.setLocation(location);
            meta.setSize(size);
            meta.setMimeType("text/plain");
            metas.put(binaryId, meta);
        }
        return binaryId;
    }

    /**
     * A disk setting whose store_path is the per-test temporary directory, so written files land
     * under root and are removed with it.
     */
    StorageSetting disk() {
        return new StorageSetting(StorageType.DISK, Map.of("store_path", root.toString()));
    }

    static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(UTF_8));
    }

    /**
     * Returns everything dumped since the last call and resets the stream, so the next dump is
     * compared on its own.
     */
    String dumped() {
        String text = out.toString(UTF_8);
        out.reset();
        return text;
    }

    @Test
    void fillsAndDumpsOnDisk() throws Exception {
        // The test reads the file at root.resolve(location), so the disk store is expected to
        // write each binary at store_path plus its meta location.
        String location = Binaries.getBinaryHashPath(61L, "txt");
        InfoId id = binary(61, disk(), location, 10);
        manager.fillBinary(id, in("0123456789"));
        assertEquals("0123456789", Files.readString(root.resolve(location)));
        manager.dumpBinary(id, out);
        assertEquals("0123456789", dumped());

        // a range overwrites in place, extending the file, and reads back only its slice
        manager.fillBinary(id, new ContentRange(8L, 4), in("ABCDEF"));
        // ContentRange(8, 4) takes only the first four of the six input bytes, "ABCD", and writes
        // them at offset 8. The ten-byte file grows to twelve, with its bytes 8 and 9 replaced.
        assertEquals("01234567ABCD", Files.readString(root.resolve(location)));
        // Offset 6 and length 4 of "01234567ABCD" give "67AB".
        manager.dumpBinary(id, new ContentRange(6L, 4), out);
        assertEquals("67AB", dumped());
    }

    @Test
    void fillsAndDumpsOnObjectStorage() throws Exception {
        StorageSetting setting = server.setting(BUCKET);
        // the object streams that the dumps read are counted as they are closed
        int[] closed = {0};
        // Replaces the accessor registered under this setting's key with one whose object streams
        // bump closed[0] when closed. A one-element array is used because the anonymous class can
        // capture only effectively final locals.
        OssManager.instance().register(setting.getAccessorKey(), new MinioAccessor(setting) {
            @Override
            public InputStream getObject(String bucket, String object) throws BaseException {
                return counted(super.getObject(bucket, object), closed);
            }

            @Override
            public InputStream getObject(String bucket, String object, long offset, Long length) throws BaseException {
                return counted(super.getObject(bucket, object, offset, length), closed);
            }
        });
        // The meta location cab/62.txt serves as the object's key in the bucket.
        InfoId id = binary(62, setting, "cab/62.txt", 10);
        manager.fillBinary(id, in("0123456789"));
        manager.dumpBinary(id, out);
        assertEquals("0123456789", dumped());
        manager.dumpBinary(id, new ContentRange(3L, 4), out);
        assertEquals("3456", dumped());
        // One whole and one ranged dump were made; a count of 2 shows both object streams read by
        // the dumps were closed.
        assertEquals(2, closed[0]);
    }

    /**
     * Wraps in so that closing it counts first and then closes the underlying stream.
     */
    static InputStream counted(InputStream in, int[] closed) {
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                closed[0]++;
                super.close();
            }
        };
    }

    @Test
    void diskErrors() {
        // Id 63 has neither setting nor meta, so the settings map answers null for it.
        InfoId none = IdKeys.getInfoId(BaseIdKey.BINARY, 63L);
        assertThrows(BaseException.class, () -> manager.fillBinary(none, new ContentRange(0L, 1), in("x")));

        // A disk setting without meta must fail for both whole and ranged dumps.
        InfoId noMeta = binary(64, disk(), null, 0);
        assertThrows(BaseException.class, () -> manager.dumpBinary(noMeta, out));
        assertThrows(BaseException.class, () -> manager.dumpBinary(noMeta, new ContentRange(0L, 1), out));

        // The meta names a path that was never written under root.
        InfoId noFile = binary(65, disk(), "no/such.txt", 1);
        assertThrows(BaseException.class, () -> manager.dumpBinary(noFile, out));
        assertThrows(BaseException.class, () -> manager.dumpBinary(noFile, new ContentRange(0L, 1), out));
    }

    @Test
    void objectStorageErrors() {
        // On object storage a binary without meta must fail for a whole fill as well as a dump.
        InfoId noMeta = binary(66, server.setting(BUCKET), null, 0);
        assertThrows(BaseException.class, () -> manager.fillBinary(noMeta, in("x")));
        assertThrows(BaseException.class, () -> manager.dumpBinary(noMeta, out));

        // The meta names an object that was never uploaded, so a ranged fill and both dumps must
        // throw.
        InfoId missing = binary(67, server.setting(BUCKET), "cab/missing.txt", 1);
        assertThrows(BaseException.class, () -> manager.fillBinary(missing, new ContentRange(0L, 1), in("x")));
        assertThrows(BaseException.class, () -> manager.dumpBinary(missing, out));
        assertThrows(BaseException.class, () -> manager.dumpBinary(missing, new ContentRange(0L, 1), out));
    }
}
