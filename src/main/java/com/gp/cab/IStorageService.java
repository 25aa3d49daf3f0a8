package com.gp.cab;

import com.gp.common.InfoId;
import com.gp.exception.ServiceException;
import com.gp.oss.StorageSetting;

/**
 * Supplies the per-binary storage setting and meta that accessors use to resolve a path or bucket
 * and a location.
 */
public interface IStorageService {

    /**
     * access to the storage setting of binary
     *
     * @param binaryId
     * @return
     */
    StorageSetting getStorageSetting(InfoId binaryId);

    CabBinMeta getBinaryMeta(InfoId binaryId);

    InfoId newRawBinary(CabBinMeta binMeta) throws ServiceException;

}
