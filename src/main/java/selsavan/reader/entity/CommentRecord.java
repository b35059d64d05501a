/*
 * Comment entry built from one JSON object. The constructor reads the comment text, wxId, review
 * status, mac and creation date. It then uses the book type to choose which JSON keys hold the
 * book code and id. getCreateDate returns only the part of the stored date before the first space.
 */
package selsavan.reader.entity;

import org.json.JSONObject;

public class CommentRecord {

    private String comment;// 评论内容
    private String code;// 书籍编号
    private int type;
    private String wxId;
    private String mac;//mac
    private int bookId;// bookId、audioId 或 videoId
    private int passed; // 审核状态
    private String createDate; // createDate

    /**
     * optString and optInt do not throw on a missing key: a missing string becomes "" and a
     * missing int becomes 0. The type field is never set here and stays 0.
     */
    public CommentRecord(JSONObject json, int bookType) {

        setComment(json.optString("comm"));
        setWxId(json.optString("wxId"));
        setPassed(json.optInt("ifPass"));
        setMac(json.optString("mac"));
        setCreateDate(json.optString("createDate"));

        // The defaults match type 1, so any bookType other than 2 or 3 reads "code" and "bookId".
        // Type 2 reads audioCode and audioId, and type 3 reads videoCode and videoId.
        String code = "code";
        String bookId = "bookId";


        if (bookType == 1) { // 普通类型
            code = "code";
            bookId = "bookId";
        }

        if (bookType == 2) { // 有声类型
            code = "audioCode";
            bookId = "audioId";
        }

        if (bookType == 3) { // 视频类型
            code = "videoCode";
            bookId = "videoId";
        }

        setCode(json.optString(code));
        setBookId(json.optInt(bookId));

    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getWxId() {
        return wxId;
    }

    public void setWxId(String wxId) {
        this.wxId = wxId;
    }

    public void setPassed(int passed) {
        this.passed = passed;
    }

    public int getPassed() {
        return passed;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getBookId() {
        return bookId;
    }

    // 只返回日期部分
    public String getCreateDate() {

        // Splits on a single space and keeps element 0, so "A B" gives "A" and a value with no
        // space comes back whole.
        String[] dates = createDate.split(" ");
        return dates[0];
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
}
