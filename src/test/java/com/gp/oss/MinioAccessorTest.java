/*
 * Exercises the MINIO accessor against the in-memory S3Server started once for the class. The test
 * obtains the accessor from OssManager with a setting that names the server and a default bucket.
 * It then covers bucket creation and existence, uploads from a stream and from a file path, whole
 * and ranged reads, object removal and bucket removal.
 */
package com.gp.oss;

import com.gp.exception.BaseException;
import com.gp.oss.access.MinioAccessor;

import io.minio.MinioClient;
import io.minio.StatObjectArgs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class MinioAccessorTest {

    static S3Server server;

    @BeforeAll
    static void start() throws Exception {
        server = new S3Server();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it, so every getObject result is released.
     */
    static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    void bucketsAndObjectsOnS3(@TempDir Path dir) throws Exception {
        String bucket = "test-objects";
        OssAccessor oss = OssManager.instance().getAccessor(server.setting(bucket));
        // The name is "MINIO:" plus the endpoint and does not depend on keys or bucket, and
        // OssManager returns the same instance for an equal setting.
        assertEquals("MINIO:" + server.endpoint(), oss.getAccessorName());
        assertEquals(oss.getAccessorName(), new MinioAccessor(server.endpoint(), "k", "s", bucket).getAccessorName());
        assertSame(oss, OssManager.instance().getAccessor(server.setting(bucket)));

        oss.makeBucket(bucket);
        // A second makeBucket on an existing bucket must not throw.
        oss.makeBucket(bucket);
        assertTrue(oss.bucketExists(bucket));

        byte[] data = "0123456789abcdef".getBytes(UTF_8);
        oss.putObject("a/data.bin", new ByteArrayInputStream(data), data.length, "application/octet-stream");
        assertEquals("0123456789abcdef", read(oss.getObject("a/data.bin")));
        // Offset 4 and length 6 select bytes 4 to 9 of "0123456789abcdef", which is "456789".
        assertEquals("456789", read(oss.getObject("a/data.bin", 4, 6L)));

        Path file = dir.resolve("note.txt");
        Files.writeString(file, "hello note");
        // Object names given without a bucket go to the default bucket, as the read with the
        // explicit bucket name shows.
        oss.putObject("b/note.txt", file.toString());
        assertEquals("hello note", read(oss.getObject(bucket, "b/note.txt")));
        // A plain MinIO client checks the stored content type directly: the file upload stored
        // text/plain although no type was passed.
        MinioClient client = new MinioClient(server.endpoint(), S3Server.KEY, S3Server.SECRET);
        assertEquals("text/plain",
                client.statObject(StatObjectArgs.builder().bucket(bucket).object("b/note.txt").build()).contentType());

        oss.removeObject("a/data.bin");
        oss.removeObject(bucket, "b/note.txt");
        // After removal, both whole and ranged reads fail with BaseException.
        assertThrows(BaseException.class, () -> oss.getObject("a/data.bin"));
        assertThrows(BaseException.class, () -> oss.getObject("b/note.txt", 0, 1L));

        // The bucket is empty at this point, and removing it makes bucketExists false.
        oss.removeBucket(bucket);
        assertFalse(oss.bucketExists(bucket));
    }
}
