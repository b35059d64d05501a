/*
 * ORMLite-mapped row of tbl_book_mark_info: a saved place in a book together with the audio item
 * it points at. It holds the book's id, name and size, a mark index, date and time, and the
 * audio's id, paths and metadata. bookId is the primary key, so the table holds at most one row
 * per book. There is no explicit constructor, so ORMLite uses the implicit no-argument one and
 * every value is set through a setter. All columns are Strings.
 */
package selsavan.reader.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 标记信息
 */
@DatabaseTable(tableName = "tbl_book_mark_info")
public class BookMarkEntity implements Serializable{
    /**
     * 文件编号
     */
    @DatabaseField(id = true)
    private String bookId;
    /**
     * 书名
     */
    @DatabaseField
    private String bookName;
    /**
     * mark
     */
    @DatabaseField
    private String date;
    /**
     * mark idx
     */
    @DatabaseField
    private String idx;

    /**
     * Book size stored as text, read and written through getBSize and setBSize.
     */
    @DatabaseField
    private String bSize;

    /**
     * Stored as text, so whatever number it holds must be parsed by the code that reads it.
     */
    @DatabaseField
    private String curMilliTime;

    /**
     * Links the mark to one audio item. It is not a key, so marks for different bookIds can name
     * the same audioId.
     */
    @DatabaseField
    private String audioId;
    /**
     * 音频播放地址
     */
    @DatabaseField
    private String audioURLPath;
    /**
     * 音频缓冲地址
     */
    @DatabaseField
    private String audioPreCheckURLPath;
    /**
     * 父节点
     */
    @DatabaseField
    private String audioParent;
    /**
     * 名称
     */
    @DatabaseField
    private String audioName;
    /**
     * 时间长度
     */
    @DatabaseField
    private String audioTime;
    /**
     * 大小
     */
    @DatabaseField
    private String audioSize;
    /**
     * 本地地址
     */
    @DatabaseField
    private String audioLocalPath;
    /**
     * 作者
     */
    @DatabaseField
    private String audioAuthor;
    /**
     * 播音员
     */
    @DatabaseField
    private String audioAnnouncer;
    /**
     * type
     */
    @DatabaseField
    private String audioType;
    /**
     * mode
     */
    @DatabaseField
    private String audioMode;
    // frequency
    @DatabaseField
    private String audioFrequency;
    // version
    @DatabaseField
    private String audioVersion;
    // bitrate
    @DatabaseField
    private String audioBitRate;

    /**
     * Shares accessor names with BookEntity's image code but is a separate column in this table.
     * Nothing here keeps the two values in step.
     */
    @DatabaseField
    private String bImageCode;


    /**
     * Every accessor in this class stores or returns its field unchanged. No string column is ever
     * converted to a number here.
     */
    public String getAudioId() {
        return audioId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBSize() {
        return bSize;
    }

    public void setBSize(String bSize) {
        this.bSize = bSize;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAudioTime() {
        return audioTime;
    }

    public void setAudioTime(String audioTime) {
        this.audioTime = audioTime;
    }

    public String getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(String audioSize) {
        this.audioSize = audioSize;
    }


    /**
     * audioURLPath, audioPreCheckURLPath and audioLocalPath are independent columns. Nothing here
     * chooses between them or requires any of them to be set.
     */
    public String getAudioURLPath() {
        return audioURLPath;
    }

    public void setAudioURLPath(String audioURLPath) {
        this.audioURLPath = audioURLPath;
    }

    public String getAudioPreCheckURLPath() {
        return audioPreCheckURLPath;
    }

    public void setAudioPreCheckURLPath(String audioPreCheckURLPath) {
        this.audioPreCheckURLPath = audioPreCheckURLPath;
    }

    public String getAudioParent() {
        return audioParent;
    }

    public void setAudioParent(String audioParent) {
        this.audioParent = audioParent;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public String getAudioLocalPath() {
        return audioLocalPath;
    }

    public void setAudioLocalPath(String audioLocalPath) {
        this.audioLocalPath = audioLocalPath;
    }

    public String getAudioAuthor() {
        return audioAuthor;
    }

    public void setAudioAuthor(String audioAuthor) {
        this.audioAuthor = audioAuthor;
    }

    public String getAudioAnnouncer() {
        return audioAnnouncer;
    }

    public void setAudioAnnouncer(String audioAnnouncer) {
        this.audioAnnouncer = audioAnnouncer;
    }

    public String getAudioType() {
        return audioType;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }

    public String getAudioMode() {
        return audioMode;
    }

    public void setAudioMode(String audioMode) {
        this.audioMode = audioMode;
    }

    public String getAudioFrequency() {
        return audioFrequency;
    }

    public void setAudioFrequency(String audioFrequency) {
        this.audioFrequency = audioFrequency;
    }

    public String getAudioVersion() {
        return audioVersion;
    }

    public void setAudioVersion(String audioVersion) {
        this.audioVersion = audioVersion;
    }

    public String getAudioBitRate() {
        return audioBitRate;
    }

    public void setAudioBitRate(String audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    /**
     * Pairs with setCurMilliTime; the value goes in and comes out as the same string.
     */
    public String getCurMilliTime() {
        return curMilliTime;
    }

    public void setCurMilliTime(String curMilliTime) {
        this.curMilliTime = curMilliTime;
    }

    public void setBImageCode(String bImageCode) {
        this.bImageCode = bImageCode;
    }

    public String getBImageCode() {
        return bImageCode;
    }
}
