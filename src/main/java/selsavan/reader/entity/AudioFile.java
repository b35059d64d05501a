/*
 * Serializable holder for one audio chapter: an id, a name, a path, a size and a time, all kept as
 * strings. Values come from the five-argument constructor or the setters, and nothing checks or
 * converts them.
 */
package selsavan.reader.entity;

/**
 * 音频信息
 */
public class AudioFile implements java.io.Serializable {
    private String id; // 章节编号
    private String name; // 章节名称
    private String path; // audioUri
    /**
     * Size and time stay as unparsed text, so any units or format come from whoever sets them.
     */
    private String size;
    private String time;

    public AudioFile() {
    }

    public AudioFile(String id, String name, String path, String size,
                     String time) {
        super();
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
