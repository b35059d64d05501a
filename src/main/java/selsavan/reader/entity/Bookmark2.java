/*
 * Pairs a reading position with a text label in a mutable holder; the constructor and setters
 * store both values as given, with no range or null checks.
 */
package selsavan.reader.entity;

/**
 * 书签二
 *
 */
public class Bookmark2 {

    /**
     * 进度位置
     */
    int position;

    /**
     * 标签
     */
    String label;

    public Bookmark2(int position, String label) {
        super();
        this.position = position;
        this.label = label;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
