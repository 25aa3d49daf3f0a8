package com.gp.common;

import java.net.URLConnection;

/**
 * The mime types of files, by their extensions.
 */
public class MimeTypes {

    public static final String DEFAULT_TYPE = "application/octet-stream";

    public static String getMimeType(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        return null == type ? DEFAULT_TYPE : type;
    }
}
