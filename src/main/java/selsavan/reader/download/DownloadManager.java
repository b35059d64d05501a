/*
 * Loads every saved download into one in-memory list when built, and screens read and change that
 * list. addNewDownload and resumeDownload start an HttpUtils download and keep its handler on the
 * DownloadInfo. Each ManagerCallBack event first updates the info and its row, then forwards to
 * the screen's callback, which setBaseCallBack can swap. stopDownload and removeDownload cancel
 * the handler, and removal also deletes the row. The constructor is package-private, so only this
 * package creates the manager.
 */
package selsavan.reader.download;

import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The book downloads: kept in ly_xUtils.db, fetched one thread each, their state saved as it
 * changes. A finished download is announced with the "book_read_state" broadcast (extra "id").
 */
public class DownloadManager {

    private final Context context;
    private final DbUtils db;
    private final HttpUtils http = new HttpUtils();
    /**
     * Holds the same objects whose rows the callbacks update; getDownloadInfoList returns it live.
     */
    private List<DownloadInfo> downloadInfoList;

    DownloadManager(Context appContext) {
        context = appContext;
        DbUtils.DaoConfig config = new DbUtils.DaoConfig(appContext);
        config.setDbName("ly_xUtils.db");
        config.setDbVersion(1);
        db = DbUtils.create(config);
        try {
            downloadInfoList = db.findAll(Selector.from(DownloadInfo.class));
        } catch (DbException e) {
            // A failed read starts with an empty list instead of failing the constructor.
            downloadInfoList = new ArrayList<DownloadInfo>();
        }
        // A download the app was closed during counts as stopped.
        for (DownloadInfo info : downloadInfoList) {
            if (info.getState() != HttpHandler.State.SUCCESS && info.getState() != HttpHandler.State.FAILURE) {
                // Changed only in memory; the rows keep their old state until
                // backupDownloadInfoList or an update saves them.
                info.setState(HttpHandler.State.CANCELLED);
            }
        }
    }

    public List<DownloadInfo> getDownloadInfoList() {
        return downloadInfoList;
    }

    public int getDownloadInfoListCount() {
        return downloadInfoList.size();
    }

    public DownloadInfo getDownloadInfo(int index) {
        return downloadInfoList.get(index);
    }

    public DownloadInfo getDownloadInfoByBookNo(String bookId) {
        for (DownloadInfo info : downloadInfoList) {
            // bookId.equals is called on the argument, so a null argument throws
            // NullPointerException; returns null when no download matches.
            if (bookId.equals(info.getBookId())) {
                return info;
            }
        }
        return null;
    }

    public void addNewDownload(String bookId, String imgurl, String url, String fileName, String author,
            String target, String lastBookTime, boolean autoResume, boolean autoRename, String catalog,
            RequestCallBack<File> callback) throws DbException {
        DownloadInfo info = new DownloadInfo();
        info.setBookId(bookId);
        info.setImgurl(imgurl);
        info.setDownloadUrl(url);
        info.setFileName(fileName);
        info.setAuthor(author);
        info.setFileSavePath(target);
        info.setLastBookTime(lastBookTime);
        info.setAutoResume(autoResume);
        info.setAutoRename(autoRename);
        info.setCatalog(catalog);
        info.setState(HttpHandler.State.WAITING);
        // Saved as WAITING before the download starts, so the id is bound and later column updates
        // hit this row; if the save fails, nothing is added or started.
        db.saveBindingId(info);
        downloadInfoList.add(info);
        start(info, callback);
    }

    private void start(DownloadInfo info, RequestCallBack<File> callback) {
        // The handler is kept so stopDownload and removeDownload can cancel it.
        info.setHandler(http.download(info.getDownloadUrl(), info.getFileSavePath(), info.isAutoResume(),
                new ManagerCallBack(info, callback)));
    }

    /**
     * A new handler replaces any old one, and WAITING is saved before the request starts.
     */
    public void resumeDownload(DownloadInfo info, RequestCallBack<File> callback) throws DbException {
        info.setState(HttpHandler.State.WAITING);
        db.update(info, "state");
        start(info, callback);
    }

    public void stopDownload(DownloadInfo info) throws DbException {
        HttpHandler<File> handler = info.getHandler();
        if (handler != null) {
            handler.cancel();
        }
        // Set here as well, so a download with no live handler, like one loaded at start, is also
        // marked and saved.
        info.setState(HttpHandler.State.CANCELLED);
        db.update(info, "state");
    }

    public void removeDownload(DownloadInfo info) throws DbException {
        HttpHandler<File> handler = info.getHandler();
        if (handler != null) {
            handler.cancel();
        }
        // Only the list entry and the row go; this code leaves the downloaded file on disk.
        downloadInfoList.remove(info);
        db.delete(info);
    }

    public void updateDownload(DownloadInfo info, String... columns) throws DbException {
        db.update(info, columns);
    }

    /** Saves every download's state and progress. */
    public void backupDownloadInfoList() throws DbException {
        // Writes all fields of every download, including the states changed in memory by the
        // constructor.
        db.saveOrUpdateAll(downloadInfoList);
    }

    /** Keeps the download's row up to date, then hands each event on to the screen's callback. */
    public class ManagerCallBack extends RequestCallBack<File> {
        private final DownloadInfo info;
        /**
         * May be null; events then only update the download's row.
         */
        private RequestCallBack<File> baseCallBack;

        private ManagerCallBack(DownloadInfo info, RequestCallBack<File> baseCallBack) {
            this.info = info;
            this.baseCallBack = baseCallBack;
        }

        public RequestCallBack<File> getBaseCallBack() {
            return baseCallBack;
        }

        public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
            this.baseCallBack = baseCallBack;
        }

        @Override
        public Object getUserTag() {
            // The tag lives on the screen's callback, so it moves with it when setBaseCallBack
            // swaps it; without one, the tag is null and setUserTag does nothing.
            return baseCallBack == null ? null : baseCallBack.getUserTag();
        }

        @Override
        public void setUserTag(Object userTag) {
            if (baseCallBack != null) {
                baseCallBack.setUserTag(userTag);
            }
        }

        private void save(String... columns) {
            try {
                // A failed update is only logged; the download goes on, and the in-memory info
                // keeps the new values.
                db.update(info, columns);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            info.setState(HttpHandler.State.STARTED);
            save("state");
            if (baseCallBack != null) {
                baseCallBack.onStart();
            }
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            info.setState(HttpHandler.State.LOADING);
            info.setFileLength(total);
            info.setProgress(current);
            // Each progress event writes three columns, so the row always has the latest byte
            // counts.
            save("state", "fileLength", "progress");
            if (baseCallBack != null) {
                baseCallBack.onLoading(total, current, isUploading);
            }
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            info.setState(HttpHandler.State.SUCCESS);
            // Taken from the file actually written, so progress equals fileLength, for example
            // 524288 of 524288.
            long length = responseInfo.result.length();
            info.setFileLength(length);
            info.setProgress(length);
            save("state", "fileLength", "progress");
            // Sent before the screen's callback runs, with the book id as the "id" extra.
            context.sendBroadcast(new Intent("book_read_state").putExtra("id", info.getBookId()));
            if (baseCallBack != null) {
                baseCallBack.onSuccess(responseInfo);
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            info.setState(HttpHandler.State.FAILURE);
            save("state");
            if (baseCallBack != null) {
                baseCallBack.onFailure(error, msg);
            }
        }

        @Override
        public void onCancelled() {
            info.setState(HttpHandler.State.CANCELLED);
            save("state");
            if (baseCallBack != null) {
                baseCallBack.onCancelled();
            }
        }
    }
}
