/*
 * Declares copying a stored binary in from an input stream or out to an output stream, either
 * whole or limited to a content range, each returning an int count.
 */
package com.gp.cab;

import com.gp.common.InfoId;
import com.gp.exception.BaseException;
import com.gp.oss.ContentRange;

import java.io.InputStream;
import java.io.OutputStream;

public interface CabBinAccessor {

    int fillBinary(InfoId binaryId, ContentRange range, InputStream source) throws BaseException;

    int dumpBinary(InfoId binaryId, ContentRange range, OutputStream target) throws BaseException;

    int fillBinary(InfoId binaryId, InputStream source) throws BaseException;

    int dumpBinary(InfoId binaryId, OutputStream target) throws BaseException;


}
