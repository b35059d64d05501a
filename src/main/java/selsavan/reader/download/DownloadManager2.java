/*
 * Tracks per-chapter download state for one book and runs chapter processing through a TaskQueue
 * built with 3. initStates must run first: it fills an insertion-ordered map from chapter id,
 * taken from each AudioProgress duration, to its state and list position. startDownload queues a
 * worker for the chapter after the one given and flags the previous worker cancelled. The worker
 * walks forward through the map, with each chapter checking its local file or calling the
 * subclass's buildUrl. It stops when the task's count of chapters is processed, a load fails, or
 * it is cancelled. The task field must be set before startDownload is called.
 */
package selsavan.reader.download;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.entity.AudioProgress;
import selsavan.reader.entity.BookcaseItem;
import selsavan.reader.util.StoragePaths;
import selsavan.reader.util.StringUtils;
import selsavan.reader.util.TaskQueue;

/**
 * 下载管理抽象类；
 */
public abstract class DownloadManager2 {
    
    protected MbookReaderApplication app;
    
    protected String basePath;

    protected BookcaseItem book;
    
    protected DownloadTask task;
    
    protected TaskQueue queue = new TaskQueue(3);
    
    /**
     * Insertion order is list order, which findNextId and resumeFrom rely on when walking
     * chapters.
     */
    protected Map<Long, ItemState> states;
    
    /**
     * Only the latest worker is tracked; startDownload and cancel flag it, and earlier workers
     * were flagged when replaced.
     */
    private DownloadWorker currentWorker;
    
    private boolean paused;
    
    public DownloadManager2(BookcaseItem book, MbookReaderApplication app) {
        this.book = book;
        this.app = app;
        basePath = StoragePaths.getLoadImageSubDirPath(this.book.category);
    }
    
    public void initStates(List<AudioProgress> itemProgress) {
        if (states == null) {
            int size = itemProgress == null? 2 : itemProgress.size();
            states = new LinkedHashMap<Long, ItemState>(size);
        } else {
            states.clear();
        }
        
        if (itemProgress != null) {
            for (int i = 0; i < itemProgress.size(); i++) {
            	AudioProgress ap = itemProgress.get(i);
            	// A repeated duration replaces the earlier state but keeps the first position in
            	// the map, with the later index.
            	states.put(ap.getDuration(), new ItemState(ap.getDuration(), i));
            }
        }
    }
    
    /**
     * Returns the key after previousId in insertion order. It returns 0 when previousId is absent or last,
     * so 0 can never be a usable id.
     */
    public long findNextId(long previousId) {
        boolean next = false;
        Iterator<Long> iter = states.keySet().iterator();
        while (iter.hasNext()) {
            long id = iter.next();
            if (id == previousId) {
                next = true;
                break;
            }
        }
        // Example: with keys 5, 8, 12, findNextId(8) is 12, while findNextId(12) and findNextId(7)
        // are both 0.
        return next && iter.hasNext()? iter.next() : 0;
    }
    
    public void startDownload(long chapterId) {
        //章节ID 或当前要下载的总数为零时，返回
        if (chapterId == 0 || task.getCount() == 0) {
            return;
        }

        long nextId = findNextId(chapterId);
        //下一个章节ID 不存在时，返回
        if (nextId == 0) {
            return;
        }

        ItemState state = states.get(nextId);
        // A chapter already downloading means a worker is busy there, so nothing is queued and the
        // current worker is left running.
        if (state.state == ItemState.STATE_DOWNLOADING) {
            return;
        } else if (currentWorker != null) {
            // The old worker checks this flag only between chapters, so a load already under way
            // still finishes.
            currentWorker.cancelled = true;
        }

        currentWorker = new DownloadWorker(state.id);
        queue.submit(currentWorker);
    }

    public void pause() {
        // Only sets a flag; workers keep running, and the next worker to start clears it in
        // resumeFrom.
        paused = true;
    }
    
    /** 暂停过时，把给定章节之后下载失败的章节重置为待下载*/
    private synchronized void resumeFrom(long chapterId) {
        if (!paused) {
            return;
        }
        paused = false;
        Long next;
        Iterator<Long> iter = states.keySet().iterator();
        while (iter.hasNext()) {
            long id = iter.next();
            // Only chapters after chapterId are reset; the caller has already reset that chapter
            // itself.
            if (id == chapterId) {
                while (iter.hasNext()) {
                    next = iter.next();
                    ItemState state = states.get(next);
                    if (state.state == ItemState.STATE_FAILED) {
                        state.state = ItemState.STATE_IDLE;
                    }
                }
            }
        }
    }
    
    /**
     * Called by a chapter's load only when its file is under 100 bytes; exactly SUCCESS_VALUE
     * marks the chapter done, anything else failed.
     */
    protected abstract String buildUrl(long id, int index);

    public boolean isDownloading(long chapterId) {
        ItemState state = states.get(chapterId);
        return state != null && state.state == ItemState.STATE_DOWNLOADING;
    }
    
    public boolean isFinished(long chapterId) {
        ItemState state = states.get(chapterId);
        // Finished covers both done and failed chapters.
        return state != null && state.isProcessed();
    }
    
    public boolean isSuccess(long chapterId) {
        ItemState state = states.get(chapterId);
        return state != null && state.state == ItemState.STATE_DONE;
    }
    
    public void cancel() {
        if (currentWorker != null) {
            currentWorker.cancelled = true;
        }
        queue.clear();
    }
    
    private class DownloadWorker implements Runnable {
        
        boolean cancelled;
        long chapterId;
        
        private int processed;
        
        DownloadWorker(long chapterId) {
            this.chapterId = chapterId;
        }

        @Override
        public void run() {
            ItemState state = states.get(chapterId);
            // Forcing idle makes the starting chapter load again even if it was done or failed
            // before.
            state.state = ItemState.STATE_IDLE;
            resumeFrom(chapterId);
            process(state);
        }
        
        /** 依次处理章节，直到处理数达到下载总数*/
        boolean process(ItemState state) {
            if (cancelled) {
                return false;
            } else if (state.isProcessed()) {
                processed++;
                // Example: with count 3, the walk ends true after the third processed chapter,
                // even if more follow.
                if (processed == task.getCount()) {
                    return true;
                }

                long nextId = findNextId(state.id);
                if (nextId != 0) {
                    return process(states.get(nextId));
                }
                return false;
            } else {
                // A successful load leaves the state done, so the recursive call counts it; a
                // failed load ends the walk.
                return state.load()? process(state) : false;
            }
        }
    }
    
    private class ItemState {
        
        static final int STATE_IDLE        = 0;
        static final int STATE_DOWNLOADING = 1;
        static final int STATE_FAILED      = 2;
        static final int STATE_DONE        = 3;
        
        int state;
        long id;
        int index;
        
        ItemState(long id, int index) {
            this.id = id;
            this.index = index;
        }
        
        private synchronized boolean load() {
            boolean flag = true;
            if (!isProcessed()) {
                state = STATE_DOWNLOADING;

                // Named by the index padded to three characters, the same padLeft form writeZip
                // uses.
                File loaded = new File(basePath + StringUtils.padLeft(index, 3));
                //本地文件过小时才重新获取
                if (loaded.length() < 100L && !DownloadTask.SUCCESS_VALUE.equals(buildUrl(id, index))) {
                    // Reached when the file is under 100 bytes (length is 0 if absent) and
                    // buildUrl did not return SUCCESS_VALUE.
                    state = STATE_FAILED;
                    flag = false;
                } else {
                    state = STATE_DONE;
                }
            }

            return flag;
        }
        
        boolean isProcessed() {
            return  state == STATE_FAILED || state == STATE_DONE;
        }
    }
}
