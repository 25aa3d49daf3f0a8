/*
 * Routes binary reads and writes to disk access or object-store access, chosen by the storage type
 * of each binary. One shared manager, reached through instance(), holds one accessor of each kind
 * plus the storage and cabinet services passed in through the initial overloads. Each fill or dump
 * asks the storage service for the binary's setting. It picks the disk accessor when the type is
 * DISK and the object-store accessor for every other type, then forwards the call. The storage
 * service must be set before any fill, dump or setting lookup, since each of these calls through
 * it.
 */
package com.gp.cab;

import com.gp.cab.access.CabDiskAccessor;
import com.gp.cab.access.CabOssAccessor;
import com.gp.common.InfoId;
import com.gp.common.Storages;
import com.gp.exception.BaseException;
import com.gp.oss.ContentRange;
import com.gp.oss.StorageSetting;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  to manage binaries in Cabinet
 *
 * 1, provide the access to read/write the binary.
 *
 */
public class CabBinManager {

    static Logger LOGGER = LoggerFactory.getLogger(CabBinManager.class);

    /**
     * Both accessors are created once in the constructor and shared by every call on this manager.
     */
    private CabDiskAccessor diskAccessor = null;
    private CabOssAccessor ossAccessor = null;

    private IStorageService storageService;
    private ICabinetService cabinetService;
    //make CabBinManager a singleton object
    private static CabBinManager instance = null;


    static {
        // Builds a manager while the class loads and then drops the reference, so the next
        // instance() call builds a new one with fresh accessors and no services set.
        CabBinManager.instance();
        instance = null;
    }


    private CabBinManager(){
        instance = this;

        diskAccessor = new CabDiskAccessor();
        ossAccessor = new CabOssAccessor();
    }


    /**
     * Replaces any earlier storage service; later lookups use the one passed last.
     */
    public void initial(IStorageService storageService){
        this.storageService = storageService;
    }


    public void initial(ICabinetService cabinetService){
        this.cabinetService = cabinetService;
    }


    public IStorageService getStorageService(){
        return this.storageService;
    }


    public ICabinetService getCabinetService(){
        return this.cabinetService;
    }


    /**
     * Builds the manager lazily on the first call and returns the same object after that; the
     * lock keeps concurrent first calls from building two.
     */
    public static synchronized CabBinManager instance(){
        if (null == instance){
            instance = new CabBinManager();
        }

        return instance;
    }


    /**
     * access to the storage setting of binary
     *
     * @param binaryId
     * @return
     */
    public StorageSetting getStorageSetting(InfoId binaryId){
        return this.storageService.getStorageSetting(binaryId);
    }

    public CabBinMeta getBinMeta(InfoId binaryId){
        return this.storageService.getBinaryMeta(binaryId);
    }


    /**
     * File metadata comes from the cabinet service, unlike getBinMeta, which asks the storage
     * service.
     */
    public CabBinMeta getFileMeta(InfoId fileId){
        return this.cabinetService.getFileMeta(fileId);
    }


    /**
     * fill binary in target storage
     *
     * @param binaryId
     * @param range
     * @param input
     *
     * @throws BaseException
     */
    public void fillBinary(InfoId binaryId, ContentRange range, InputStream input) throws BaseException {
        CabBinAccessor binAccessor = null;

        StorageSetting setting = this.storageService.getStorageSetting(binaryId);

        // Only this overload checks for a missing setting, turning it into a BaseException that
        // names the binary id.
        if (null == setting){
            throw new BaseException("the storage({}) not exist.", new Object[]{binaryId});
        }

        if (Storages.StorageType.DISK == setting.getType()){
            binAccessor = this.diskAccessor;
        }
        else{
            binAccessor = this.ossAccessor;
        }

        // The byte count returned by the accessor is dropped; callers get no count back.
        binAccessor.fillBinary(binaryId, range, input);
    }


    public void fillBinary(InfoId binaryId, InputStream source) throws BaseException{
        CabBinAccessor binAccessor = null;

        StorageSetting setting = this.storageService.getStorageSetting(binaryId);

        // Checking the debug level first skips the log call when debug is off.
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug("Try to write in storage: {}", binaryId);
        }

        if (Storages.StorageType.DISK == setting.getType()){
            binAccessor = this.diskAccessor;
        }
        else{
            binAccessor = this.ossAccessor;
        }

        binAccessor.fillBinary(binaryId, source);
    }



    /**
     * dump content in range of binary to one stream
     *
     * @param binaryId
     * @param range
     * @param output
     *
     * @throws BaseException
     */
    public void dumpBinary(InfoId binaryId, ContentRange range, OutputStream output) throws BaseException {
        CabBinAccessor binAccessor = null;
        StorageSetting setting = this.storageService.getStorageSetting(binaryId);

        if (Storages.StorageType.DISK == setting.getType()){
            binAccessor = this.diskAccessor;
        }
        else{
            binAccessor = this.ossAccessor;
        }

        binAccessor.dumpBinary(binaryId, range, output);
    }


    public void dumpBinary(InfoId binaryId, OutputStream target) throws BaseException {
        CabBinAccessor binAccessor = null;
        StorageSetting setting = this.storageService.getStorageSetting(binaryId);

        if (Storages.StorageType.DISK == setting.getType()){
            binAccessor = this.diskAccessor;
        }
        else{
            binAccessor = this.ossAccessor;
        }

        binAccessor.dumpBinary(binaryId, target);
    }

}
