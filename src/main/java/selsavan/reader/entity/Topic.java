/*
 * Serializable bean for one topic entry: display texts, cover, request url, count, order and
 * label, plus a tag list that setTags fills from a semicolon-separated string.
 */
package selsavan.reader.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 话题
 *
 */
public class Topic implements Serializable {
    /**
     * Fixed serialization id; changing it breaks reading instances serialized before.
     */
    private static final long serialVersionUID = 7016953092739844447L;

    /**
     * 标题
     */
    private String title;

    /**
     * 副标题
     */
    private String subtitle;

    /**
     * 展示数目
     */
    private int count;

    /**
     * 封面
     */
    private String cover;

    /**
     * 请求的链接
     */
    private String url;

    /**
     * 简述
     */
    private String description;

    private int order;

    private String label;

    /**
     * Starts empty, so getTags is never null before setTags; after setTags it is a fixed-size list
     * from Arrays.asList, and add or remove on it throws UnsupportedOperationException.
     */
    private List<String> tags = new ArrayList<String>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(String tags) {
        // Traced: "a;;b" gives ["a", "", "b"], "a;b;" gives ["a", "b"] because trailing empties
        // drop, "" gives [""], and ";;" gives an empty array, which the check below skips so the
        // old tags stay.
        String[] tagArry = tags.split(";");
        if (tagArry.length > 0) {
            this.tags = Arrays.asList(tagArry);
        }
    }
}
