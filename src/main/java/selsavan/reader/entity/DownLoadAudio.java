/*
 * ORMLite-mapped row of tbl_download_info for one downloaded audio item, keyed by audioId and
 * linked to a book through bookId. Every column is text, including size, time, download count,
 * free flag and download status. equals compares audio ids only, so list lookups such as contains
 * or remove match any entry with the same audioId.
 */
package selsavan.reader.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * download audio info
 */
@DatabaseTable(tableName = "tbl_download_info")
public class DownLoadAudio implements Serializable{

    /**
     * Primary key, so the table holds at most one row per audio id.
     */
    @DatabaseField(id = true)
    private String audioId;

    @DatabaseField
    private String bookId;

    /**
     * Public as well as having accessors, so other code can read or set it directly.
     */
    @DatabaseField
    public String audioName;

    @DatabaseField
    private String audioPath;

    @DatabaseField
    private String catalog;

    @DatabaseField
    private String audioSize;

    @DatabaseField
    private String timeSize;

    @DatabaseField
    private String downtimes;

    @DatabaseField
    private String audioFree;

    /**
     * Stored as text; its possible values are decided by the code that sets it, not here.
     */
    @DatabaseField
    private String downloadStatus ;

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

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

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(String audioSize) {
        this.audioSize = audioSize;
    }

    public String getTimeSize() {
        return timeSize;
    }

    public void setTimeSize(String timeSize) {
        this.timeSize = timeSize;
    }

    public String getDowntimes() {
        return downtimes;
    }

    public void setDowntimes(String downtimes) {
        this.downtimes = downtimes;
    }

    public String getAudioFree() {
        return audioFree;
    }

    public void setAudioFree(String audioFree) {
        this.audioFree = audioFree;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * Matches by audioId alone; name, path, status and the other columns play no part.
     */
    @Override
    public boolean equals(Object obj) {

        return obj!=null && ((DownLoadAudio)obj).getAudioId().equals(this.audioId);
    }
}
