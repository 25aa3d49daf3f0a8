/*
 * Reads and writes binaries as files on local disk. Each file sits at the store path from its
 * storage setting, joined with the location in its metadata. Setting and metadata both come
 * through the shared manager, so its storage service must already be set. Ranged calls seek within
 * the file and move at most one buffer per step, while whole-file calls hand the copy to Guava.
 * Counts are returned as int, so Math.toIntExact throws ArithmeticException for sizes above
 * Integer.MAX_VALUE.
 */
package com.gp.cab.access;

import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.gp.cab.CabBinAccessor;
import com.gp.cab.CabBinManager;
import com.gp.cab.CabBinMeta;
import com.gp.common.InfoId;
import com.gp.common.Storages;
import com.gp.exception.BaseException;
import com.gp.oss.ContentRange;
import com.gp.oss.StorageSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CabDiskAccessor implements CabBinAccessor {

    static Logger LOGGER = LoggerFactory.getLogger(CabDiskAccessor.class);

    /**
     * Each ranged copy allocates one buffer of this size, 102400 bytes, and moves at most this
     * much per read.
     */
    static int BUFFER_SIZE = 100 * 1024;


    @Override
    public int dumpBinary(InfoId binaryId, ContentRange range, OutputStream target) throws BaseException{
        StorageSetting setting = CabBinManager.instance().getStorageSetting(binaryId);
        String rootpath = setting.getSetting(Storages.SettingKeys.StorePath);

        CabBinMeta binMeta = CabBinManager.instance().getBinMeta(binaryId);

        if (binMeta == null){
            throw new BaseException("the source binary not exist.", new Object[0]);
        }

        File binFile = new File(rootpath, binMeta.getLocation());

        if (!binFile.exists()){
            throw new BaseException("the source binary not exist in storage.", new Object[0]);
        }

        byte[] data = new byte[BUFFER_SIZE];

        try (RandomAccessFile srcbinary = new RandomAccessFile(binFile, "r")) {
            long begin = range.getStartPos();
            // Reading starts at the range start; if that is past the end of the file, the first
            // read returns -1 and nothing is written.
            srcbinary.seek(begin);
            int remain = range.getRangeLength();
            int count = 0;

            while (remain > 0 && count != -1){
                // For a range of 256000 bytes, the first steps each read up to a full 102400-byte
                // buffer, leaving 153600 and then 51200 if each read fills it. The last read asks
                // for exactly 51200, so no byte past the range is taken.
                if (remain > BUFFER_SIZE){
                    count = srcbinary.read(data);
                }
                else{
                    count = srcbinary.read(data, 0, remain);
                }

                // end of file reached
                if (count == -1){
                    break;
                }

                target.write(data, 0, count);
                begin += count;
                remain -= count;

                // Re-seeks to the running offset; since read already moved the file pointer by
                // count, the position stays the same.
                srcbinary.seek(begin);
            }
        } catch (IOException ioe) {
            throw new BaseException(ioe, "Fail to dump binary to output stream", new Object[0]);
        }

        // Returns the requested length even when the file ended early and fewer bytes were
        // written.
        return range.getRangeLength();
    }


    @Override
    public int dumpBinary(InfoId binaryId, OutputStream target) throws BaseException {
        StorageSetting setting = CabBinManager.instance().getStorageSetting(binaryId);
        String rootpath = setting.getSetting(Storages.SettingKeys.StorePath);
        CabBinMeta binMeta = CabBinManager.instance().getBinMeta(binaryId);

        try {
            // A BaseException thrown in this block is not an IOException, so it passes through the
            // catch unwrapped.
            if (binMeta == null) {
                throw new BaseException("the source binary not exist.", new Object[0]);
            }

            File binFile = new File(rootpath, binMeta.getLocation());

            if (!binFile.exists()) {
                throw new BaseException("the source binary not exist in storage.", new Object[0]);
            }

            Files.copy(binFile, target);

            // Returns the size recorded in metadata, not a count taken from the copy.
            return Math.toIntExact(binMeta.getSize());
        } catch (IOException e)  {
            throw new BaseException(e, "fail to copy the source binary to target.", new Object[0]) ;
        }
    }


    @Override
    public int fillBinary(InfoId binaryId, ContentRange range, InputStream source) throws BaseException {
        StorageSetting setting = CabBinManager.instance().getStorageSetting(binaryId);

        String rootpath = setting.getSetting(Storages.SettingKeys.StorePath);

        CabBinMeta binMeta = CabBinManager.instance().getBinMeta(binaryId);

        File tgtfile = new File(rootpath, binMeta.getLocation());

        if (!tgtfile.getParentFile().exists()){
            boolean success = tgtfile.getParentFile().mkdirs();

            if (!success){
                throw new BaseException("fail prepare store location : {}", new Object[]{tgtfile.getAbsolutePath()});
            }
        }

        byte[] data = new byte[BUFFER_SIZE];

        // Mode rw creates the file when absent and keeps existing bytes, so separate ranges can be
        // written into one file in any order; writing past the current end extends it.
        try (RandomAccessFile tgtbinary = new RandomAccessFile(tgtfile, "rw")) {
            long begin = range.getStartPos();

            tgtbinary.seek(begin);

            int remain = range.getRangeLength();
            int count = 0;

            while (remain > 0 && count != -1){
                if (remain > BUFFER_SIZE){
                    // A read may return fewer bytes than asked; the loop goes on until the range
                    // is done or the source ends.
                    count = source.read(data);
                }
                else{
                    count = source.read(data, 0, remain);
                }

                // end of source stream reached
                if (count == -1){
                    break;
                }

                tgtbinary.write(data, 0, count);

                begin += count;
                remain -= count;

                tgtbinary.seek(begin);
            }
        } catch (IOException ioe) {
            throw new BaseException(ioe, "Fail to fill binary to target stream", new Object[0]);
        }

        return range.getRangeLength();
    }

    @Override
    public int fillBinary(InfoId binaryId, InputStream source) throws BaseException {
        StorageSetting setting = CabBinManager.instance().getStorageSetting(binaryId);

        String rootpath = setting.getSetting(Storages.SettingKeys.StorePath);

        CabBinMeta binMeta = CabBinManager.instance().getBinMeta(binaryId);

        File target = new File(rootpath, binMeta.getLocation());

        if (LOGGER.isDebugEnabled()){
            LOGGER.debug("The binary location => ROOT: {} & LOC: {}", rootpath, binMeta.getLocation());
        }

        if (!target.getParentFile().exists()){
            target.getParentFile().mkdirs();
        }

        try {
            ByteSource bsource = new ByteSource() {
                @Override
                public InputStream openStream() throws IOException {
                    // Wraps the caller's stream; copyTo opens it through this method and closes it
                    // when the copy ends, so the caller's stream is closed afterwards.
                    return source;
                }
            };

            // FileOutputStream truncates any existing file, so the whole binary is replaced.
            try (FileOutputStream output = new FileOutputStream(target)) {
                long copiedBytes = bsource.copyTo(output);

                return Math.toIntExact(copiedBytes);
            }
        } catch (IOException e) {
            throw new BaseException(e, "fail to copy the source binary to target.", new Object[0]) ;
        }
    }


}
