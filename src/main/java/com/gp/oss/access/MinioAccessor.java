/*
 * Wraps a MinIO client behind the OssAccessor interface to give bucket and object operations
 * against one endpoint. Either constructor builds the client from an endpoint and a key pair, and
 * records a default bucket and a name of the form type:endpoint. Each operation builds the
 * matching MinIO argument object and calls the client. It then logs the outcome at debug level.
 * Any exception is rethrown as a BaseException that carries the original as its cause.
 */
package com.gp.oss.access;

import com.gp.common.Storages;
import com.gp.exception.BaseException;
import com.gp.oss.OssAccessor;
import com.gp.oss.StorageSetting;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.ObjectWriteArgs;
import io.minio.PutObjectArgs;
import io.minio.RemoveBucketArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A implementation of OssAccessor for minio storage.
 */

public class MinioAccessor implements OssAccessor {

    /**
     * Shared by every instance and used only for debug messages about bucket and object
     * operations.
     */
    static Logger LOGGER = LoggerFactory.getLogger(MinioAccessor.class);
    /**
     * Identifies this accessor as storage type and endpoint joined by a colon, so endpoint E under
     * type T reads T:E.
     */
    private String accessorName;

    /**
     * Bucket name read at construction and only exposed through getDefaultBucket; every operation
     * here takes its bucket as an explicit argument.
     */
    private final String defaultBucket;

    private final MinioClient minioClient;

    /**
     * Part size for uploads. It is static, so it is shared by all instances. Each constructor
     * resets it to the client library's minimum multipart size before any upload can use it.
     */
    static long PART_SIZE;

    /**
     * Reads endpoint, keys and default bucket from the setting by key; the type half of the
     * accessor name comes from the setting itself.
     */
    public MinioAccessor(StorageSetting setting){
        String endpoint = setting.getSetting(Storages.SettingKeys.Endpoint);
        String accessKey = setting.getSetting(Storages.SettingKeys.AccessKey);
        String accessSecret = setting.getSetting(Storages.SettingKeys.AccessSecret);
        String defaultBucket = setting.getSetting(Storages.SettingKeys.DefaultBucket);
        PART_SIZE = ObjectWriteArgs.MIN_MULTIPART_SIZE;
        this.accessorName = setting.getType() + ":" + endpoint;
        this.defaultBucket = defaultBucket;

        this.minioClient =  new MinioClient(endpoint, accessKey, accessSecret);
    }

    /**
     * Same setup from explicit values, with the accessor name always prefixed by the MINIO storage
     * type.
     */
    public MinioAccessor(String endpoint, String accessKey, String accessSecret, String defaultBucket){
        PART_SIZE = ObjectWriteArgs.MIN_MULTIPART_SIZE;
        this.accessorName = Storages.StorageType.MINIO + ":" + endpoint;
        this.defaultBucket = defaultBucket;

        this.minioClient =  new MinioClient(endpoint, accessKey, accessSecret);
    }

    @Override
    public String getAccessorName() {
        return this.accessorName;
    }

    @Override
    public String getDefaultBucket() {
        return this.defaultBucket;
    }

    /**
     * Checks first and creates only when absent, so calling it for an existing bucket only logs.
     * The check and the creation are two separate client requests.
     */
    @Override
    public void makeBucket(String bucketName) throws BaseException {
        try{
            BucketExistsArgs.Builder existsArgs = BucketExistsArgs.builder().bucket(bucketName);
            boolean found = minioClient.bucketExists(existsArgs.build());
            if(found){
                LOGGER.debug("{} already exists", bucketName);
            }
            else{
                MakeBucketArgs.Builder args = MakeBucketArgs.builder().bucket(bucketName);
                minioClient.makeBucket(args.build());
                LOGGER.debug("{} is created successfully", bucketName);
            }
        }
        catch(Exception e){
            throw new BaseException("Error occurred ", e);
        }
    }

    /**
     * Returns the client's answer directly; any exception from the client surfaces as
     * BaseException rather than as false.
     */
    @Override
    public boolean bucketExists(String bucketName) throws BaseException {
        try{
            BucketExistsArgs.Builder existsArgs = BucketExistsArgs.builder().bucket(bucketName);
            return minioClient.bucketExists(existsArgs.build());
        }
        catch(Exception e){
            throw new BaseException("Error occurred ", e);
        }
    }

    /**
     * Mirror of makeBucket: a missing bucket is logged and skipped instead of failing, and only an
     * existing bucket is passed to the client for removal.
     */
    @Override
    public void removeBucket(String bucketName) throws BaseException {
        try{
            BucketExistsArgs.Builder existsArgs = BucketExistsArgs.builder().bucket(bucketName);
            boolean found = minioClient.bucketExists(existsArgs.build());
            if(!found) {
                LOGGER.debug("{} not exist", bucketName);
            }
            else{
                RemoveBucketArgs.Builder args = RemoveBucketArgs.builder().bucket(bucketName);
                minioClient.removeBucket(args.build());
                LOGGER.debug("{} is removed", bucketName);
            }
        }
        catch(Exception e){
            throw new BaseException("Error occurred ", e);
        }
    }

    /**
     * Stats the object before opening it, so a missing object fails with BaseException before any
     * stream exists. The open stream is returned unclosed, so the caller owns it and must close
     * it.
     */
    @Override
    public InputStream getObject(String bucketName, String objectName) throws BaseException {
        try{
            StatObjectArgs.Builder statArgs = StatObjectArgs.builder().bucket(bucketName).object(objectName);
            minioClient.statObject(statArgs.build());
            GetObjectArgs.Builder getArgs = GetObjectArgs.builder().bucket(bucketName).object(objectName);
            InputStream stream = minioClient.getObject(getArgs.build());
            LOGGER.debug("object: {} in bucket: {} is read into stream", objectName, bucketName);
            return stream;
        }
        catch(Exception e){
            throw new BaseException("Error occurred ", e);
        }
    }

    /**
     * Same as the full read but asks the client for length bytes from offset, e.g. offset 100 and
     * length 50 return bytes 100 to 149 of the object.
     */
    @Override
    public InputStream getObject(String bucketName, String objectName, long offset, Long length) throws BaseException {
        try{
            StatObjectArgs.Builder statArgs = StatObjectArgs.builder().bucket(bucketName).object(objectName);
            minioClient.statObject(statArgs.build());
            GetObjectArgs.Builder getArgs = GetObjectArgs.builder().bucket(bucketName).object(objectName).offset(offset).length(length);
            InputStream stream = minioClient.getObject(getArgs.build());
            LOGGER.debug("object: {} in bucket: {} is read into stream", objectName, bucketName);
            return stream;
        }
        catch(Exception e){
            throw new BaseException("Error occurred ", e);
        }
    }

    /**
     * Uploads size bytes from the stream with the given content type, passing PART_SIZE as the
     * part size the client uses to split large uploads. The stream is not closed here and stays
     * the caller's.
     */
    @Override
    public void putObject(String bucketName, String objectName, InputStream stream, long size, String contentType)
            throws BaseException {
        try{
            PutObjectArgs.Builder putArgs = PutObjectArgs.builder()
                    .bucket(bucketName)
                    .object(objectName)
                    .stream(stream, size, PART_SIZE) 
                    .contentType(contentType);
                    
            minioClient.putObject(putArgs.build());
            LOGGER.debug("object: {} is put into bucket: {}", objectName, bucketName);
        }
        catch(Exception e){
            throw new BaseException("Error occurred ", e);
        }
    }

    /**
     * Removes one object with no existence check beforehand, unlike the bucket methods, so a
     * missing object gets whatever result the client gives.
     */
    @Override
    public void removeObject(String bucketName, String objectName) throws BaseException{
        try{
            RemoveObjectArgs.Builder args = RemoveObjectArgs.builder().bucket(bucketName).object(objectName);
            minioClient.removeObject(args.build());
            LOGGER.debug("successfully removed {} / {}", bucketName, objectName);
        }
        catch(Exception e){
            throw new BaseException("Error occurred ", e);
        }
    }
}
