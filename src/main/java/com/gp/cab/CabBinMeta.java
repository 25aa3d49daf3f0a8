package com.gp.cab;

/**
 * The meta of a binary in storage: its location, size and mime type.
 */
public class CabBinMeta {

    /**
     * The path under the storage root, or the object key in a bucket.
     */
    private String location;

    private Long size;

    private String mimeType;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
