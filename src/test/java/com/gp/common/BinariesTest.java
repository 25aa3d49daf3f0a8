/*
 * Checks that Binaries builds a hash path that parses back to the same binary id, and that its
 * chunk arithmetic tiles a file exactly, including offsets past the int range.
 */
package com.gp.common;

import com.gp.info.BaseIdKey;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BinariesTest {

    @Test
    void hashPathParsesBackToTheId() {
        InfoId id = IdKeys.getInfoId(BaseIdKey.BINARY, 123456L);
        String path = Binaries.getBinaryHashPath(123456L, "png");
        // The path is the id's hashPath, a separator, then "<id>.<ext>", here ".../123456.png".
        assertEquals(id.hashPath() + File.separator + "123456.png", path);
        assertEquals(path, Binaries.getBinaryHashPath(id, "png"));

        assertEquals(id, Binaries.parseBinaryId(path));
        // parseImageId also accepts the path under a leading images directory.
        assertEquals(id, Binaries.parseImageId(File.separator + "images" + File.separator + path));
        // A bare file name is enough for parseBinaryId.
        assertEquals(id, Binaries.parseBinaryId("123456.png"));
    }

    @Test
    void chunksTileTheFile() {
        // The amount is the ceiling of size over chunk: 10/4 gives 3, 8/4 gives 2, 3/4 gives 1.
        assertEquals(3, Binaries.calcAmount(10, 4));
        assertEquals(2, Binaries.calcAmount(8, 4));
        assertEquals(1, Binaries.calcAmount(3, 4));
        // Each chunk must start where the last one ended and the lengths must add up to the size.
        // For 10 this gives offsets 0, 4, 8 and lengths 4, 4, 2.
        for (long size : new long[]{10, 8, 3}) {
            long next = 0;
            for (int i = 0; i < Binaries.calcAmount(size, 4); i++) {
                assertEquals(next, Binaries.calcOffset(size, i, 4));
                next += Binaries.calcLength(size, i, 4);
            }
            assertEquals(size, next);
        }
        // An index past the last chunk gives the file size, 10, not 3*4 = 12.
        assertEquals(10, Binaries.calcOffset(10L, 3, 4));

        // past 2 GiB: a 3 GiB + 1 byte file in 5 MiB chunks
        long big = 3L * 1024 * 1024 * 1024 + 1;
        int chunk = 5 * 1024 * 1024;
        // 500 * 5242880 = 2621440000, which exceeds the int range, so the offset must be computed
        // in long.
        assertEquals(2621440000L, Binaries.calcOffset(big, 500, chunk));
        assertEquals(3219128320L, Binaries.calcOffset(big, 614, chunk));
        // The size is 3221225473 and chunk 614 starts at 3219128320, so the last chunk holds
        // 3221225473 - 3219128320 = 2097153 bytes.
        assertEquals(2097153L, Binaries.calcLength(big, 614, chunk));
    }
}
