/*
 * Copies binaries to and from an object store. The bucket is named by the default-bucket key of
 * each binary's storage setting, and the metadata location is the object name. The object-store
 * accessor is fetched per call from OssManager for that setting. Writing a range is not supported
 * and always throws.
 */
package com.gp.cab.access;

import com.google.common.io.ByteStreams;
import com.gp.cab.CabBinAccessor;
import com.gp.cab.CabBinManager;
import com.gp.cab.CabBinMeta;
import com.gp.common.InfoId;
import com.gp.common.Storages;
import com.gp.exception.BaseException;
import com.gp.oss.ContentRange;
import com.gp.oss.OssAccessor;
import com.gp.oss.OssManager;
import com.gp.oss.StorageSetting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CabOssAccessor implements CabBinAccessor {

    static Logger LOGGER = LoggerFactory.getLogger(CabOssAccessor.class);


    @Override
    public int fillBinary(InfoId binaryId, ContentRange range, InputStream source) throws BaseException {
        // Always throws, whatever the arguments, before reading any setting or metadata.
        throw new BaseException("unsupport operation in Minio OSS", new Object[0]);
    }


    @Override
    public int dumpBinary(InfoId binaryId, ContentRange range, OutputStream target) throws BaseException {
        StorageSetting setting = CabBinManager.instance().getStorageSetting(binaryId);
        String bucketName = setting.getSetting(Storages.SettingKeys.DefaultBucket);

        CabBinMeta binMeta = CabBinManager.instance().getBinMeta(binaryId);

        if (binMeta == null){
            throw new BaseException("the source binary not exist.", new Object[0]);
        }

        OssAccessor ossAccessor = OssManager.instance().getAccessor(setting);

        // Asks the store for only the requested range, from the range start and spanning its
        // length, so the copy below needs no bounds.
        InputStream inputStream = ossAccessor.getObject(bucketName, binMeta.getLocation(), range.getStartPos(), Long.valueOf(range.getRangeLength()));

        long count = 0;
        // The object stream is closed after the copy, whether it succeeds or fails.
        try (inputStream) {
            count = ByteStreams.copy(inputStream, target);
        } catch (IOException e) {
            // The IOException goes in as a message argument, not as the exception's cause.
            throw new BaseException("fail copy from input to output.", new Object[]{e});
        }

        // Returns the count of bytes actually copied, not the requested range length.
        return Math.toIntExact(count);
    }


    @Override
    public int fillBinary(InfoId binaryId, InputStream source) throws BaseException {
        StorageSetting setting = CabBinManager.instance().getStorageSetting(binaryId);
        String bucketName = setting.getSetting(Storages.SettingKeys.DefaultBucket);

        CabBinMeta binMeta = CabBinManager.instance().getBinMeta(binaryId);

        if (binMeta == null){
            throw new BaseException("the source binary not exist.", new Object[0]);
        }

        OssAccessor ossAccessor = OssManager.instance().getAccessor(setting);
        // Uploads with the size and MIME type taken from metadata; the returned count is that
        // recorded size, not one measured from the stream.
        ossAccessor.putObject(bucketName, binMeta.getLocation(), source, binMeta.getSize(), binMeta.getMimeType());

        return Math.toIntExact(binMeta.getSize());
    }


    @Override
    public int dumpBinary(InfoId binaryId, OutputStream target) throws BaseException {
        StorageSetting setting = CabBinManager.instance().getStorageSetting(binaryId);
        String bucketName = setting.getSetting(Storages.SettingKeys.DefaultBucket);

        CabBinMeta binMeta = CabBinManager.instance().getBinMeta(binaryId);

        if (binMeta == null){
            throw new BaseException("the source binary not exist.", new Object[0]);
        }

        OssAccessor ossAccessor = OssManager.instance().getAccessor(setting);

        // Fetches the whole object, with no range.
        InputStream inputStream = ossAccessor.getObject(bucketName, binMeta.getLocation());

        long count = 0;
        try (inputStream) {
            count = ByteStreams.copy(inputStream, target);
        } catch (IOException e) {
            throw new BaseException("fail copy from input to output.", new Object[]{e});
        }

        // Math.toIntExact throws ArithmeticException when the copied count exceeds
        // Integer.MAX_VALUE.
        return Math.toIntExact(count);
    }


}
