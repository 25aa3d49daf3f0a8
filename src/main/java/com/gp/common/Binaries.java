/*
 * Builds storage paths for binaries from an id's hash path plus an id-named file, and reads the
 * numeric id back from such a name. It also splits a file size into fixed-size chunks, giving the
 * chunk count, start offset and length for a chunk index.
 */
package com.gp.common;

import com.gp.info.BaseIdKey;
import com.gp.util.NumberUtils;

import java.io.File;

public class Binaries {

  /**
   * Wraps the raw id as a BINARY InfoId before building the path.
   */
  public static String getBinaryHashPath(Long id, String extension) {
    return getBinaryHashPath(IdKeys.getInfoId(BaseIdKey.BINARY, id), extension);

  }

  public static String getBinaryHashPath(InfoId id, String extension) {
    String hash = id.hashPath();
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(hash).append(File.separator).append(id.getId()).append('.').append(extension);
    return sbuf.toString();
  }

  /**
   * The id is the text before the first dot of the last path segment, e.g. a/b/123.png gives 123;
   * a name with no dot makes substring throw.
   */
  public static InfoId parseBinaryId(String binUriStr) {
    int namePos = binUriStr.lastIndexOf(File.separator);
    if (namePos > 0) {
      binUriStr = binUriStr.substring(namePos + 1);
    }
    if (null == binUriStr) {
      return null;
    }
    String idpart = binUriStr.substring(0, binUriStr.indexOf('.'));
    return IdKeys.getInfoId(BaseIdKey.BINARY, NumberUtils.toLong(idpart));
  }

  public static InfoId parseImageId(String fileName) {
    int namePos = fileName.lastIndexOf(File.separator);
    if (namePos > 0) {
      fileName = fileName.substring(namePos + 1);
    }
    if (null == fileName) {
      return null;
    }
    String idpart = fileName.substring(0, fileName.indexOf('.'));
    return IdKeys.getInfoId(BaseIdKey.BINARY, NumberUtils.toLong(idpart));
  }

  /**
   * Ceiling division: 10 bytes in chunks of 4 gives 2, plus one for the remainder, so 3.
   */
  public static int calcAmount(long filesize, int chunkSize) {
    int chunkAmount = (int) (filesize / chunkSize);
    if (filesize % chunkSize > 0) {
      chunkAmount++;
    }

    return chunkAmount;
  }

  /**
   * Capped at the file size, e.g. size 10, chunk 4, index 3 gives min(10, 12) = 10.
   */
  public static long calcOffset(Long fileSize, int chunkIndex, int chunkSize) {
    return Math.min(fileSize, (long) chunkIndex * chunkSize);
  }

  /**
   * Size 10, chunk 4: index 1 has 6 left, so 4; index 2 has 2 left, so 2; index 3 has none left
   * and returns 10 - 8 = 2, the last chunk's length.
   */
  public static long calcLength(Long fileSize, int chunkIndex, int chunkSize) {
    if (chunkIndex > 0) {
      long bytesRemaining = fileSize - ((long) chunkIndex * chunkSize);

      if (bytesRemaining <= 0) {
        return fileSize - ((long) (chunkIndex - 1) * chunkSize);
      } else {
        return Math.min(bytesRemaining, chunkSize);
      }
    }
    return Math.min(fileSize, chunkSize);
  }

  public static enum BinaryState {
    BLANK, READY, COPY, MOVE, DELETE
  }

  public static enum BinaryMode {
    FILE("/file"), BINARY("/binary"), IMAGE("/image"), AVATAR("/avatar"), ATTACH("/attach");

    private String uri;

    BinaryMode(String uri) {
      this.uri = uri;
    }

    public String uri() {
      return uri;
    }
  }

}
