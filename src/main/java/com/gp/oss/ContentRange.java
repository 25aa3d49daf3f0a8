package com.gp.oss;

/**
 * A range of content: the start position and the length in bytes.
 */
public class ContentRange {

    private Long startPos;

    private int rangeLength;

    public ContentRange(Long startPos, int rangeLength) {
        this.startPos = startPos;
        this.rangeLength = rangeLength;
    }

    public Long getStartPos() {
        return startPos;
    }

    public int getRangeLength() {
        return rangeLength;
    }
}
