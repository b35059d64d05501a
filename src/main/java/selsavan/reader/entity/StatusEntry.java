/*
 * Mutable status message holding a numeric code, a message, a level and a detail text. Values come
 * from the four-argument constructor or the setters and are read back unchanged. No meaning is
 * given here to any particular code or level.
 */
package selsavan.reader.entity;

/**
 * 消息提示
 */
public class StatusEntry {
    private int code;
    private String message;// 消息提示
    private int level;// 消息级别
    private String detail; // 详细消息

    public StatusEntry() {

    }

    public StatusEntry(int code, String message, int level, String detail) {
        super();
        this.code = code;
        this.message = message;
        this.level = level;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
