/*
 * Serializable record of one chapter: audio id, name, path, size, time and order as strings, plus
 * a cover and a level kept as text. getLevel turns the level text into an int and falls back to 1.
 * equals compares chapters by id alone, so lists that rely on equals treat two entries with the
 * same id as the same chapter.
 */
package selsavan.reader.entity;

import java.io.Serializable;

/**
 * 章节信息
 */
public class ChapterInfo implements Serializable {
    private String order;

    private String id; // 音频编号
    private String name; // 章节名称
    private String path; // 目录中的路径
    private String size; // 大小
    private String time; // 时长

    /**
     * Kept as text and parsed again on every getLevel call.
     */
    private String levelText;// 章节结点层级
    private String cover;// 封面图

    public ChapterInfo() {
    }

    /**
     * path holds the book id, which cover (read as the book id everywhere) takes too. levelText is
     * not set here, so getLevel returns 1 until setLevelText is called.
     */
    public ChapterInfo(String id, String name, String path, String size,
                       String time, String order) {
        super();
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.time = time;
        this.order = order;
        this.cover = path;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    // 无法解析时默认为 1
    public int getLevel() {
        // 1 is the fallback. A null, empty or non-numeric levelText such as "2a" leaves it at 1,
        // while "3" yields 3.
        int i = 1;
        try {
            i = Integer.parseInt(levelText);
        } catch (Exception ex) {
        }
        return i;
    }

    public void setLevelText(String level) {
        this.levelText = level;
    }

    /**
     * Only ids take part, and getId is called on the argument. Order, name and the other fields
     * are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChapterInfo))
            return false;
        return ((ChapterInfo) o).getId().equals(this.id);
    }
}
