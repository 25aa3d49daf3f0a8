package com.gp.cab;

import com.gp.common.InfoId;
import com.gp.exception.ServiceException;

/**
 *
 * manage files/folders in one cabinet
 *
 */
public interface ICabinetService {


    /**
     * access to basic info of file
     *
     * @param fileId
     * @return
     */
    default CabBinMeta getFileMeta(InfoId fileId){
        return null;
    }


    default InfoId newFileBinary(CabBinMeta binMeta, Long folderPid) throws ServiceException{
        return null;
    }


}
