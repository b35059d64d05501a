/*
 * Serializable catalog of one book: its id, title and intro, plus its list of AudioFile chapters.
 * The list is held by reference, so changes a caller makes to it afterwards show up here too.
 */
package selsavan.reader.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 目录分类
 */
public class Catalog implements Serializable {
    private String id; // 书籍编号
    private String title;  // 书名
    private String intro;
    private List<AudioFile> chapters;  // 书的章节

    public Catalog() {
    }

    public Catalog(String id, String title, String intro, List<AudioFile> chapters) {
        this.id = id;
        this.title = title;
        this.intro = intro;
        this.chapters = chapters;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String introduction) {
        this.intro = introduction;
    }

    public List<AudioFile> getChapters() {
        return chapters;
    }

    /**
     * Stores the caller's list itself, not a copy; null is accepted.
     */
    public void setChapters(List<AudioFile> chapters) {
        this.chapters = chapters;
    }

}
