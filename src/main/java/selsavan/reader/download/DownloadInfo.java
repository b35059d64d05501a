/*
 * Holds one download's data. DownloadManager stores it with DbUtils, which binds id on save and
 * updates single columns by field name, such as "state", "fileLength" and "progress". The handler
 * is transient and lives only while a download of this run is active.
 */
package selsavan.reader.download;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/** One book download, a row of ly_xUtils.db. */
public class DownloadInfo {

    /**
     * Bound by DbUtils when DownloadManager saves a new row; there is no setter.
     */
    private long id;
    /**
     * Not stored, so it is null for downloads loaded at start until resumeDownload sets it;
     * stopDownload and removeDownload check for null.
     */
    private transient HttpHandler<File> handler;
    /**
     * After a restart, anything other than SUCCESS or FAILURE reads as CANCELLED in memory.
     */
    private HttpHandler.State state;
    private String downloadUrl;
    private String fileName;
    private String fileSavePath;
    /**
     * Bytes received, from onLoading's current; set equal to fileLength on success.
     */
    private long progress;
    /**
     * Total bytes, from onLoading's total, then the real file length on success.
     */
    private long fileLength;
    /**
     * Passed to HttpUtils.download. autoRename is only stored, since nothing here reads it.
     */
    private boolean autoResume;
    private boolean autoRename;
    /**
     * Key used by getDownloadInfoByBookNo, and sent as the "id" extra when a download finishes.
     */
    private String bookId;
    private String imgurl;
    private String author;
    private String lastBookTime;
    private String catalog;
    /** 0 not read yet, 1 read */
    private int readState;
    private int readingProgress;

    public long getId() {
        return id;
    }

    public HttpHandler<File> getHandler() {
        return handler;
    }

    public void setHandler(HttpHandler<File> handler) {
        this.handler = handler;
    }

    public HttpHandler.State getState() {
        return state;
    }

    public void setState(HttpHandler.State state) {
        this.state = state;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setLastBookTime(String lastBookTime) {
        this.lastBookTime = lastBookTime;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public int getReadingProgress() {
        return readingProgress;
    }

    public void setReadingProgress(int readingProgress) {
        this.readingProgress = readingProgress;
    }
}
