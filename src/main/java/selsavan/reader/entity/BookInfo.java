/*
 * Holds a book's metadata as a serializable bean, filled either through setters or from a JSON
 * object. The JSON constructor reads each key with optString or optInt, so a missing key gives an
 * empty string or 0 instead of an exception. It also turns the byte count into display text
 * through formatSize, so fileSize holds text such as "4 KB" rather than a number. position is
 * never read from JSON and starts at 0.
 */
package selsavan.reader.entity;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.NumberFormat;

import org.json.JSONObject;

/**
 * 书籍信息实体对象
 *
 */
public class BookInfo implements Serializable {

    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -2393293127373424648L;

    /**
     * 书本编号
     */
    String bookCode;

    /**
     * 格式类型
     */
    String formatType;

    /**
     * 概述信息
     */
    String summary;

    /**
     * 封面
     */
    String coverUrl;

    /**
     * 作者
     */
    String author;

    /**
     * 书名
     */
    String bookName;

    /**
     * 书文件大小
     */
    String fileSize;
   /**
     * 位置偏移量
     */
    int position;

    // kb of Size
    private final int kilobyte = 1024;
    // mb of Size
    private final int megabyte = 1024 * kilobyte;

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookCode() {
        return bookCode;
    }

    public void setBookCode(String bookCode) {
        this.bookCode = bookCode;
    }


    /**
     * 把Json对象封装成Book对象
     */
    public BookInfo(JSONObject object) {
        this.bookCode = object.optString("bookCode");
        this.formatType = object.optString("formatType");
        this.summary = object.optString("summary");
        this.coverUrl = object.optString("coverUrl");
        this.author = object.optString("author");
        // The JSON key for the title is "name", not "bookName".
        this.bookName = object.optString("name");
        // A missing or non-numeric fileSize reads as 0, which formatSize turns into the text
        // "null".
        this.fileSize = formatSize(object.optInt("fileSize"));
    }

    /**
     * 转换文件大小
     */
    public String formatSize(int fileSize) {
        // Traced: 0 or less gives the literal text "null", not a null reference; 500 and 1024 both
        // give "1 KB"; 5000 gives 5000/1024 = 4, so "4 KB" with the fraction cut off; 1048576
        // gives "1 MB".
        String size = "null";
        if (fileSize <= 0) {
            size = "null";
        } else if (fileSize <= kilobyte) {
            size = 1 + " KB";
        } else if (fileSize < megabyte) {
            size = fileSize / kilobyte + " KB";
        } else if (fileSize == megabyte) {
            size = 1 + " MB";
        } else if (fileSize > megabyte) {
            // Uses the default locale, so the decimal mark can differ by device; 1572864 bytes is
            // exactly 1.5 and prints "1.5 MB", while 1100000 bytes is 1.049... and rounds half-up
            // to "1.05 MB".
            NumberFormat instance = NumberFormat.getNumberInstance();
            instance.setMaximumFractionDigits(2);
            instance.setRoundingMode(RoundingMode.HALF_UP);
            size = instance.format(fileSize / 1024.0 / 1024.0) + " MB";
        }
        return size;
    }

}
