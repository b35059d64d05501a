/*
 * Holder for one segment of a file: public index, label, start, end, path and url fields. They are
 * set by the six-argument constructor or directly, with no check that start is not after end.
 */
package selsavan.reader.entity;

/**
 * 文件分段
 */
public class Segment {
    public int index;
    public String label;
    public int start;
    public int end;
    public String path;
    public String url;

    public Segment() {
    }

    public Segment(int index, String label, int start, int end, String path, String url) {
        this.index = index;
        this.label = label;
        this.start = start;
        this.end = end;
        this.path = path;
        this.url = url;
    }
}
