/*
 * Downloads queued audio chapters one at a time on a single background thread, resuming partial
 * temp files with HTTP Range requests, encrypting each finished file into a per-book folder and
 * recording its status in the database. Bound clients use DownLoadBinder: enqueue methods add to
 * the static shared queue and call startDownload, which submits the worker only when no earlier
 * task is still running. The worker keeps the head queued until it finishes, is skipped or fails,
 * posting messages to the static handler that setListener replaces to forward them to a
 * DownLoadListener. Cancellation crosses threads through the volatile cancelled flag.
 */
package selsavan.reader.core;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import selsavan.reader.callback.DownLoadListener;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.util.AppConstants;
import selsavan.reader.util.FileCipher;
import selsavan.reader.util.SystemInfo;
import selsavan.reader.util.ToastUtil;

public class DownLoadService extends Service {

    /**
     * Message codes the worker sends and the listener handler maps to DownLoadListener calls;
     * MSG_START and MSG_CANCEL_ALL are public.
     */
    public static final int MSG_START = 0;
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_ERROR = 3;
    public static final int MSG_CANCEL_ALL = 4;

    /**
     * Bound to the Looper of the thread that first loads the class; until setListener replaces it,
     * messages reach a Handler whose handleMessage does nothing.
     */
    private static Handler handler = new Handler();

    // is canceled right now; set on the main thread, read by the worker
    private static volatile boolean cancelled;

    /**
     * Static, so one running task is shared across service instances; startDownload reads isDone
     * to decide whether to submit a new one.
     */
    private static FutureTask downloadTask;

    /**
     * A single-thread executor, so at most one worker loop downloads at a time.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private SharedPreferences prefs;
    /**
     * Uptime of the last progress message, used to send at most one per second.
     */
    private long lastProgressTime;
    private DataBaseService database = new DataBaseService(this);

    /**
     * Each call is synchronized on the list; the worker and removeAudio also lock it explicitly so
     * the empty check and get(0) are not interleaved with a removal.
     */
    public static List<DownLoadAudio> downloadQueue = Collections.synchronizedList(new ArrayList<DownLoadAudio>());
    /**
     * The item being downloaded, or null between items; volatile because binder methods read it on
     * the calling thread.
     */
    public static volatile DownLoadAudio currentAudio;
    /**
     * Written by the worker on each chunk and read by the handler when a progress message is
     * handled, so the listener sees the latest value rather than the one at send time.
     */
    public static int progressPercent;

    /**
     * 状态: 完成
     */
    public static String STATUS_SUCCESS = "1";
    /**
     * 状态: 等待中
     */
    public static String STATUS_PENDING = "0";
    /**
     * 状态: 失败
     */
    public static String STATUS_FAILED = "-1";

    @Override
    public IBinder onBind(Intent intent) {
        return new DownLoadBinder();
    }

    /**
     * Relies on DownLoadAudio.equals through contains, whereas isCurrent compares audio ids.
     */
    public static boolean isQueued(DownLoadAudio audio) {
        return downloadQueue.contains(audio);
    }

    public static boolean isCurrent(DownLoadAudio audio) {
        return currentAudio != null && audio.getAudioId().equals(currentAudio.getAudioId());
    }

    public void startDownload() {
        // A task that is still running is left alone; it rereads the queue size on each pass of
        // its loop.
        if (downloadTask == null || downloadTask.isDone()) {
            // Wrapping the runnable in a FutureTask with a null result provides the isDone used in
            // the check above.
            downloadTask = new FutureTask(downloadRunnable, null);
            executor.execute(downloadTask);
            Log.d("DownLoadService======>", "start");
        }
    }

    private Runnable downloadRunnable = new Runnable() {

        @Override
        public void run() {
            while (downloadQueue.size() > 0) {
                // The head stays queued while downloading and is removed only when it is finished,
                // skipped or failed. The flag is reset before the head is taken, so a cancel of
                // the new head is not lost.
                cancelled = false;
                synchronized (downloadQueue) {
                    if (downloadQueue.isEmpty()) {
                        break;
                    }
                    currentAudio = downloadQueue.get(0);
                }

                // Both folders are created before the files are touched; mkdirs does nothing when
                // they already exist.
                new File(AppConstants.tmpDir).mkdirs();
                new File(AppConstants.outlineDir + currentAudio.getBookId()).mkdirs();
                // The encrypted result goes to outlineDir/bookId/audioId; the temp file is keyed
                // by audio id alone.
                final File downloadFile = new File(AppConstants.outlineDir + currentAudio.getBookId() + File.separator + currentAudio.getAudioId());
                final File tmpFile = new File(AppConstants.tmpDir + currentAudio.getAudioId());

                // 已下载直接跳过
                if (downloadFile.exists()) {
                    // The finished file already exists, so the head is dropped without any
                    // listener message.
                    downloadQueue.remove(currentAudio);
                    currentAudio = null;
                    continue;
                }

                prefs = getSharedPreferences("selsavan_off", MODE_PRIVATE);

                // 专属网络模式下,非类型2的网络不下载
                if (SystemInfo.getNetworkType(DownLoadService.this) != SystemInfo.NETWORK_WIFI && SystemInfo.enabled) {
                    // msg.obj stays null here, so the forwarded onError receives a null audio; the
                    // database status is not changed.
                    downloadQueue.remove(currentAudio);
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ERROR;
                    handler.sendMessage(msg);
                    currentAudio = null;
                    continue;
                }

                String urlString = currentAudio.getAudioPath();
                // With no address the head is dropped with an error message carrying the audio.
                if (urlString == null) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ERROR;
                    msg.obj = currentAudio;
                    handler.sendMessage(msg);
                    downloadQueue.remove(currentAudio);
                    currentAudio = null;
                    continue;
                }

                try {
                    URL url = new URL(urlString);
                    URLConnection connection = url.openConnection();

                    // Requests only bytes past what the temp file holds, so 4096 bytes on disk
                    // sends "bytes=4096-" and the download resumes. A server that ignores the
                    // range (no 206) sends the whole file, which then starts from byte 0.
                    connection.setRequestProperty("Range", "bytes=" + tmpFile.length() + "-");
                    // getResponseCode sends the request; only a 206 keeps the bytes on disk. With
                    // 4096 bytes on disk, a 206 gives existing 4096 and a 200 gives 0.
                    long existing = connection instanceof HttpURLConnection
                            && ((HttpURLConnection) connection).getResponseCode() == 206 ? tmpFile.length() : 0;
                    int contentLength = connection.getContentLength();
                    // For a 206, getContentLength counts only the remaining bytes, so existing is
                    // added back: 4096 plus 1019904 gives 1024000. An unknown length (-1) or 0
                    // passes through unchanged.
                    int totalSize = contentLength > 0 ? (int) (existing + contentLength) : contentLength;
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_START;
                    msg.arg1 = totalSize;
                    msg.obj = currentAudio;
                    handler.sendMessage(msg);

                    InputStream in = connection.getInputStream();
                    final RandomAccessFile outStream = new RandomAccessFile(tmpFile, "rw");
                    // setLength truncates the temp file to the kept bytes, to 0 when the server
                    // sent the whole file, and seek appends after them.
                    outStream.setLength(existing);
                    outStream.seek(existing);
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    // Counting starts from the bytes kept on disk.
                    int completed = (int) existing;
                    // End of stream and a cancel both stop the loop; with a cancel, the buffer
                    // just read is discarded.
                    while ((bytesRead = in.read(buffer)) > 0 && !cancelled) {
                        completed += bytesRead;
                        outStream.write(buffer, 0, bytesRead);
                        // For example, 512000 of 1024000 bytes gives 50; an unknown length gives 0.
                        progressPercent = totalSize > 0 ? (int) (completed * 100L / totalSize) : 0;

                        // 进度消息最多每秒发送一次
                        long now = SystemClock.uptimeMillis();
                        if (now - lastProgressTime >= 1000) {
                            lastProgressTime = now;
                            // Each progress message is freshly obtained; arg1 and arg2 carry byte
                            // counts, but the handler forwards progressPercent instead.
                            msg = handler.obtainMessage();
                            msg.what = MSG_PROGRESS;
                            msg.arg1 = completed;
                            msg.arg2 = totalSize;
                            msg.obj = currentAudio;
                            handler.sendMessage(msg);
                        }
                    }

                    // The streams are closed before the encryption step reads the temp file.
                    in.close();
                    outStream.close();

                    // After a cancel, the partial temp file is kept for a later Range resume, and
                    // the item has already left the queue through the cancelling call.
                    if (!cancelled) {
                        // 加密下载文件:
                        FileCipher.encryptFile(tmpFile.getAbsolutePath(), downloadFile.getAbsolutePath());
                        database.updateAudioPath(currentAudio.getAudioId(), STATUS_SUCCESS);
                        msg = handler.obtainMessage();
                        msg.what = MSG_FINISH;
                        msg.obj = currentAudio;
                        handler.sendMessage(msg);
                        // 下载完毕后，从队列移除
                        downloadQueue.remove(currentAudio);
                        currentAudio = null;
                        // 下载完后，不再需要临时文件：
                        tmpFile.delete();
                    }

                } catch (IOException e) {
                    // An IOException from connecting, reading or writing marks the audio failed,
                    // notifies the listener and drops it; the temp file keeps its bytes, so a
                    // later attempt resumes.
                    database.updateAudioPath(currentAudio.getAudioId(), STATUS_FAILED);
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ERROR;
                    msg.obj = currentAudio;
                    handler.sendMessage(msg);
                    downloadQueue.remove(currentAudio);
                    currentAudio = null;
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handed to clients on bind; its methods act on the static queue and flag and call
     * startDownload on this service.
     */
    public class DownLoadBinder extends Binder {

        /**
         * 添加下载任务
         *
         * @param audio 下载章节
         */
        public void enqueue(DownLoadAudio audio) {
            // 如果下载队列中,不重复添加:
            if (!isQueued(audio)) {
                // First-time items get a database record and a toast; for known items a toast
                // appears only if the final file exists, and the worker then skips them.
                downloadQueue.add(audio);
                if (!database.hasAudio(audio.getAudioId(), audio.getBookId())) {
                    // 保存下载记录:
                    ToastUtil.show(getApplicationContext(), "加入下载队列。");
                    database.saveAudio(audio);
                } else {
                    final String downloadName = AppConstants.outlineDir + audio.getBookId() + File.separator + audio.getAudioId();
                    final File downloadFile = new File(downloadName);
                    if (downloadFile.exists()) {
                        ToastUtil.show(getApplicationContext(), "已经下载过了。");
                    }
                }
            } else {
                ToastUtil.show(getApplicationContext(), "正在下载。");
            }
            // Called even when nothing was added, which only starts a worker if none is running.
            startDownload();
        }

        /**
         * 添加下载任务
         *
         * @param audios 下载章节集合
         */
        public void enqueueAll(List<DownLoadAudio> audios) {
            // A null list does nothing; unlike enqueue, no toasts are shown per item.
            if (audios != null) {
                for (DownLoadAudio audio : audios) {
                    // 如果下载队列中,不重复添加:
                    if (!isQueued(audio)) {
                        downloadQueue.add(audio);
                        if (!database.hasAudio(audio.getAudioId(), audio.getBookId())) {
                            // 保存下载记录:
                            database.saveAudio(audio);
                        }
                    }
                }
                startDownload();
            }
        }

        /**
         * 添加下载任务
         *
         * @param entities 下载章节集合
         */
        public void enqueueEntities(List<ChapterInfo> entities, String catalog) {
            if (entities != null) {
                String downloadStr = "";
                for (ChapterInfo entity : entities) {
                    // Each chapter is converted first, so the queue check compares built
                    // DownLoadAudio objects.
                    DownLoadAudio audio = toDownLoadAudio(entity, catalog);
                    // 如果下载队列中,不重复添加:
                    if (!isQueued(audio)) {
                        downloadQueue.add(audio);
                        if (!database.hasAudio(audio.getAudioId(), audio.getBookId())) {
                            // 保存下载记录:
                            database.saveAudio(audio);
                        } else {
                            final String downloadName = AppConstants.outlineDir + audio.getBookId() + File.separator + audio.getAudioId();
                            final File downloadFile = new File(downloadName);
                            if (downloadFile.exists()) {
                                downloadStr += audio.getAudioName() + "/";
                            }
                        }
                    }
                }
                // Names collect as "A/B/"; cutting at the last slash gives "A/B" for the toast.
                if (downloadStr != null && downloadStr.length() > 0) {
                    if (downloadStr.indexOf("/") >= 0) {
                        downloadStr = downloadStr.substring(0, downloadStr.lastIndexOf("/"));
                    }
                    ToastUtil.show(getApplicationContext(), downloadStr + "已经下载过了。");
                }
                startDownload();
            }
        }

        /**
         * 移除下载音文本
         */
        public void removeAudio(DownLoadAudio audio) {
            // Removal happens under the list lock so it cannot interleave with the worker's empty
            // check and get(0).
            synchronized (downloadQueue) {
                downloadQueue.remove(audio);
            }
            // Only the active item needs the flag; the worker stops reading, keeps the temp file
            // and moves on to the next head.
            if (currentAudio != null && audio.getAudioId().equals(currentAudio.getAudioId())) {
                cancelled = true;
            }
        }

        /**
         * 清空下载任务
         */
        public void clearQueue() {
            // Stops the active download too, but unlike cancelAll sends no MSG_CANCEL_ALL.
            downloadQueue.clear();
            cancelled = true;
        }

        public void setListener(final DownLoadListener listener) {
            // new Handler() binds to the calling thread's Looper, so this needs a thread with one,
            // such as the main thread. The handler is static, so the latest listener set receives
            // every later message.
            handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    if (msg.what == MSG_START) {
                        // 开始下载时进度为0
                        listener.onProgress((DownLoadAudio) msg.obj, 0);
                    }
                    if (msg.what == MSG_PROGRESS) {
                        // Reads the shared progressPercent at handling time.
                        listener.onProgress((DownLoadAudio) msg.obj, progressPercent);
                    }
                    if (msg.what == MSG_FINISH) {
                        listener.onComplete((DownLoadAudio) msg.obj);
                    }
                    if (msg.what == MSG_ERROR) {
                        listener.onError((DownLoadAudio) msg.obj);
                    }
                    if (msg.what == MSG_CANCEL_ALL) {
                        listener.onCancelAll();
                    }
                }
            };
        }

    }

    /**
     * catalog is copied into the built audio, whose status starts as pending.
     */
    public DownLoadAudio toDownLoadAudio(ChapterInfo entity, String catalog) {
        // Fields cross over as written: getTime to audioSize, getCover to bookId, getSize to
        // timeSize, getLevel to audioFree and getOrder to audioPath, so the worker's URL comes
        // from getOrder and the book folder from getCover.
        DownLoadAudio audio = new DownLoadAudio();
        audio.setAudioId(entity.getId());
        audio.setAudioName(entity.getName());
        audio.setAudioSize(entity.getTime());
        audio.setBookId(entity.getCover());
        audio.setDownloadStatus(STATUS_PENDING);
        audio.setTimeSize(entity.getSize());
        audio.setAudioFree(String.valueOf(entity.getLevel()));
        audio.setAudioPath(entity.getOrder());
        audio.setCatalog(catalog);
        return audio;
    }

    @Override
    public void onDestroy() {
        // Releases the database helper before the service goes away.
        database.releaseHelper();
        super.onDestroy();
    }

    // 停止下载任务
    public static void cancelAll() {
        // The flag is set before the queue is cleared; the cancel message then reaches the
        // listener as onCancelAll.
        cancelled = true;
        downloadQueue.clear();
        Message msg = handler.obtainMessage();
        msg.what = MSG_CANCEL_ALL;
        handler.sendMessage(msg);
    }

}
