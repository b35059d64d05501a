/*
 * Serializable holder for a titled group of Topic entries; the topics list is null until
 * setTopics, and the same reference is stored and returned, so changes made through either side
 * show in the other.
 */
package selsavan.reader.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 话题组
 *
 */
public class TopicGroup implements Serializable {
    private static final long serialVersionUID = -1812856609679535856L;

    /**
     * 话题组标题
     */
    private String title;

    /**
     * 话题组简述
     */
    private String description;

    /**
     * 话题的列表
     */
    private List<Topic> topics;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }
}
