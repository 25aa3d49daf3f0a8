package com.gp.oss;

import com.gp.common.MimeTypes;
import com.gp.exception.BaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/*
 * 第三方存储访问接口定义，实现了不同存储的接口访问
 * 比如：MINIO，OSS，CEPH等
 *
 */
public interface OssAccessor {
    
    public String getAccessorName();
    
    /**
     * 缺省的Bucket
     * @return
     */
    public String getDefaultBucket();
    
   /**
     * 创建一个存储空间
     * @param bucketName:  空间名称
     * @throws BaseException
     */
    public void makeBucket(String bucketName) throws BaseException;
    
    /**
     * 查询指定的存储空间是否存在
     * @param bucketName
     * @return
     * @throws BaseException
     */
    public boolean bucketExists(String bucketName) throws BaseException;
    
    /**
     * 删除存储空间
     * @param bucketName
     * @throws BaseException
     */
    public void removeBucket(String bucketName) throws BaseException;
    
    /**
     * 获得文件内容
     * @param bucketName
     * @param objectName
     * @return
     * @throws BaseException
     */
    public InputStream getObject(String bucketName, String objectName)
            throws BaseException;
    
    
    /**
     * 获得文件内容
     * @param bucketName
     * @param objectName
     * @param offset
     * @param length
     * @return
     * @throws BaseException
     */
    public InputStream getObject(String bucketName, String objectName, long offset, Long length)
            throws BaseException;
    
    /**
     * 保存一个文件
     * @param bucketName
     * @param objectName
     * @param stream
     * @param size
     * @param contentType
     * @throws BaseException
     */
    public void putObject(String bucketName, String objectName, InputStream stream, long size, String contentType)
            throws BaseException;
    
    /**
     * 保存文件
     * @param bucketName
     * @param objectName
     * @param filePath
     * @throws BaseException
     */
    public default void putObject(String bucketName, String objectName, String filePath)
            throws BaseException {
        File file = new File(filePath);
        try(InputStream content = new FileInputStream(file)) {
            String contentType = MimeTypes.getMimeType(filePath);
            this.putObject(bucketName, objectName, content, file.length(), contentType);
        }
        catch(Exception e) {
            throw new BaseException("OSS Object put fail: "+objectName+" / "+filePath, e);
        }
    }
    
    /**
     * 删除文件
     * @param bucketName
     * @param objectName
     * @throws BaseException
     */
    public void removeObject(String bucketName, String objectName) throws BaseException;
    
    /**
     * 获得文件内容
     * @param objectName
     * @return
     * @throws BaseException
     */
    public default InputStream getObject(String objectName) throws BaseException {
        return getObject(this.getDefaultBucket(), objectName);
    }
    
    /**
     * 获得文件内容
     * @param objectName
     * @param offset
     * @param length
     * @return
     * @throws BaseException
     */
    public default InputStream getObject(String objectName, long offset, Long length) throws BaseException {
        return getObject(this.getDefaultBucket(), objectName, offset, length);
    }
    
    /**
     * 保存一个文件
     * @param objectName
     * @param stream
     * @param size
     * @param contentType
     * @throws BaseException
     */
    public default void putObject(String objectName, InputStream stream, long size, String contentType) throws BaseException {
        this.putObject(this.getDefaultBucket(), objectName, stream, size, contentType);
    }
    
    /**
     * 保存文件
     * @param objectName
     * @param filePath
     * @throws BaseException
     */
    public default void putObject(String objectName, String filePath) throws BaseException {
        this.putObject(this.getDefaultBucket(), objectName, filePath);
    }
    
    /**
     * 删除文件
     * @param objectName
     * @throws BaseException
     */
    public default void  removeObject(String objectName) throws BaseException {
        this.removeObject(this.getDefaultBucket(), objectName);
    }
    
}
