/*
 * Wraps an ORMLite DatabaseHelper, fetched through OpenHelperManager with the stored Context, into
 * book, bookmark and downloaded-audio operations. Errors are caught and logged or dropped, and
 * callers get null, false or 0 where a value is expected. Each query obtains its helper through
 * getHelper, which re-reads and caches it in dbHelper. Books and bookmarks are capped at ten rows:
 * saveBookLimited and saveBookMarkLimited update a row whose id already exists, or else evict the
 * oldest row before inserting. The playback methods build bookmarks from BookStats and BookEntity
 * data and send them through saveBookMarkLimited or updateBookMark.
 */
package selsavan.reader.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.dao.DatabaseHelper;
import selsavan.reader.dao.DownLoadAudioDao;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.BookMarkEntity;
import selsavan.reader.entity.BookStats;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.util.AppConstants;
import selsavan.reader.util.DateFormatUtil;

@SuppressLint("NewApi")
public class DataBaseService {

    private static final String TAG = "DataBaseService";

    /**
     * Directory whose entry names getAllBooks treats as book ids, and whose non-empty
     * subdirectories countBookDirs counts.
     */
    private static String bookDir = AppConstants.outlineDir;

    /**
     * Needed by OpenHelperManager.getHelper to look up the shared helper.
     */
    private Context context;


    /**
     * Holds the last helper returned by getHelper; nothing in this class reads it directly.
     */
    private DatabaseHelper dbHelper;

    public DataBaseService(Context context) {
        this.context = context;
    }

    /**
     * Called at the start of every database operation, so the field is refreshed each time rather
     * than fetched once in the constructor.
     */
    public DatabaseHelper getHelper() {
        dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        return dbHelper;
    }

    /**
     * Only drops the cached reference; the next getHelper call fetches the helper again.
     */
    public void releaseHelper() {
        dbHelper = null;
    }

    /**
     * Returns null both when no book has this id and when the lookup throws, so callers cannot
     * tell the two apart.
     */
    public BookEntity getBookById(String id){
        BookEntity entity=null;
        try {
            entity=getHelper().getBookDao().getById(id);
        } catch (SQLException e) {
            Log.e(TAG,"getBookById error:"+e);
        }
        return entity;
    }

    /**
     * A failed insert is only logged, so saveBookLimited carries on as if the book were stored.
     */
    public void saveBook(BookEntity book) {
        try {
            getHelper().getBookDao().insert(book);
        } catch (SQLException e) {
            Log.d("DataBaseService=====>", "saveBookEntityError");
            e.printStackTrace();
        }
    }

    public void saveAudio(DownLoadAudio audio){
        DatabaseHelper helper = getHelper();
        try {
            helper.getDownLoadAudioDao().insert(audio);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取某本书的音频列表（按audioId排序）
     */
    public List<DownLoadAudio> getAudiosByBookId(String bookId) {
        DatabaseHelper helper = getHelper();
        List<DownLoadAudio> audios = null;
        try {
            QueryBuilder<DownLoadAudio, String> queryBuilder = helper.getDownLoadAudioDao().getDao().queryBuilder();
            queryBuilder.where().eq("bookId", bookId);
            queryBuilder.orderBy("audioId", true);
            // On an SQLException the method returns null, not an empty list.
            audios = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return audios;
    }

    /**
     * 获取某本书的音频总数
     *
     * @return 音频总数
     */
    public int countAudiosByBookId(String bookId) {
        DatabaseHelper helper = getHelper();
        try {
            QueryBuilder<DownLoadAudio, String> queryBuilder = helper.getDownLoadAudioDao().getDao().queryBuilder();
            Where<DownLoadAudio, String> where = queryBuilder.where();
            where.eq("bookId", bookId);

            // Counts by loading every matching row and taking the list size; any error yields 0.
            List<DownLoadAudio> audios = queryBuilder.query();

            if (audios != null) {
                return audios.size();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 计算所有的音频记录
     */
    public int countAudios() {
        DatabaseHelper helper = getHelper();
        try {
            QueryBuilder<DownLoadAudio, String> queryBuilder = helper.getDownLoadAudioDao().getDao().queryBuilder();
            // countOf issues a COUNT query; the long result is narrowed to int, and an empty table
            // or an error both give 0.
            if (queryBuilder.countOf() > 0) {
                return (int) (queryBuilder.countOf());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 判断当前章节存不存在
     */
    public boolean hasAudio(String audioId, String bookId){
        boolean has = false;
        try {
            QueryBuilder<DownLoadAudio, String> queryBuilder = getHelper().getDownLoadAudioDao().getDao().queryBuilder();
            // Both conditions are joined with AND, so a chapter counts as present only for this
            // exact book and audio id pair.
            Where<DownLoadAudio, String> where=queryBuilder.where();
            where.eq("bookId", bookId);
            where.and();
            where.eq("audioId", audioId);
            if(queryBuilder.countOf()>0){
                has=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return has;
    }

    /**
     * 更新相应音频记录
     */
    public void updateAudioPath(String audioId, String status) {
        DatabaseHelper helper = getHelper();
        try {
            DownLoadAudioDao downLoadAudioDao = helper.getDownLoadAudioDao();
            // Loads the row by its audioId key and writes back the record with only the download
            // status replaced.
            DownLoadAudio downLoadAudio = downLoadAudioDao.getById(audioId);
            downLoadAudio.setDownloadStatus(status);
            downLoadAudioDao.update(downLoadAudio);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除DB的记录(audioId必须保证唯一)
     */
    public void deleteAudio(String audioId, Context context) {
        DatabaseHelper helper = getHelper();
        try {
            DownLoadAudioDao downLoadAudioDao = helper.getDownLoadAudioDao();
            downLoadAudioDao.deleteById(audioId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除某本书的全部音频记录
     */
    public void deleteAudiosByBookId(String bookId, Context context) {

        // The book's rows are loaded first and then removed together with a single deleteAll call.
        List<DownLoadAudio> audios = getAudiosByBookId(bookId);

        DatabaseHelper helper = getHelper();
        try {
            DownLoadAudioDao downLoadAudioDao = helper.getDownLoadAudioDao();
            downLoadAudioDao.deleteAll(audios);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取某本书的书签
     */
    public BookMarkEntity getBookMarkByBookId(String bookId) {
        DatabaseHelper helper = getHelper();
        BookMarkEntity bookMarkEntity = null;
        try {
            QueryBuilder<BookMarkEntity, String> queryBuilder = helper.getBookMarkDao().getDao().queryBuilder();
            queryBuilder.where().eq("bookId", bookId);
            // With no ordering applied, the row picked when several share this bookId is whichever
            // the database returns first; null if none.
            queryBuilder.limit(1L);
            bookMarkEntity = queryBuilder.queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookMarkEntity;
    }

    /**
     * 判断某本书是否有书签
     */
    public boolean hasBookMark(String bookId) {
        DatabaseHelper helper = getHelper();
        try {
            QueryBuilder<BookMarkEntity, String> queryBuilder = helper.getBookMarkDao().getDao().queryBuilder();
            Where<BookMarkEntity, String> where = queryBuilder.where();
            where.eq("bookId", bookId);
            // Any matching row makes this true; saveBookMarkLimited uses it to choose update over
            // insert.
            if (queryBuilder.countOf() > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int countBookMarks() {
        DatabaseHelper helper = getHelper();
        try {
            QueryBuilder<BookMarkEntity, String> queryBuilder = helper.getBookMarkDao().getDao().queryBuilder();
            if (queryBuilder.countOf() > 0) {
                return (int) (queryBuilder.countOf());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public BookMarkEntity getOldestBookMark() {
        DatabaseHelper helper = getHelper();
        BookMarkEntity bookMarkEntity = null;
        try {
            QueryBuilder<BookMarkEntity, String> queryBuilder = helper.getBookMarkDao().getDao().queryBuilder();
            // Ascending on the date column with a limit of 1 gives the row with the smallest date
            // value, the eviction target once ten bookmarks exist.
            queryBuilder.orderBy("date", true);
            queryBuilder.limit(1L);
            bookMarkEntity = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookMarkEntity;
    }

    /**
     * This method, insertBookMark, updateBook and deleteBook discard exceptions without logging,
     * so a failure leaves no trace.
     */
    public void deleteBookMark(BookMarkEntity bookMarkEntity) {
        DatabaseHelper helper = getHelper();
        try {
            helper.getBookMarkDao().delete(bookMarkEntity);
        } catch (Exception e) {
        }
    }

    public void insertBookMark(BookMarkEntity bookMarkEntity) {
        DatabaseHelper helper = getHelper();
        try {
            helper.getBookMarkDao().insert(bookMarkEntity);
        } catch (Exception e) {
        }
    }

    public void updateBookMark(BookMarkEntity bookMarkEntity) {
        DatabaseHelper helper = getHelper();
        try {
            helper.getBookMarkDao().update(bookMarkEntity);
            Log.d("noteCurrPlayTime====>","bookMarkEntity" + bookMarkEntity.getCurMilliTime());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("updateBookMark","bookMarkEntityError");
        }
    }

    /**
     * Rejects null entities and null or empty book ids. Example: with ten bookmarks stored and a
     * new bookId, the oldest by date is deleted (leaving nine) and the new one inserted, giving
     * ten again; an existing bookId is just updated and the count is unchanged.
     */
    public void saveBookMarkLimited(BookMarkEntity bookMarkEntity) {
        if (bookMarkEntity != null && bookMarkEntity.getBookId() != null && bookMarkEntity.getBookId().length() > 0) {
            if (hasBookMark(bookMarkEntity.getBookId())) {
                updateBookMark(bookMarkEntity);
            } else {
                // The count is taken before inserting, so the >= 10 test makes room for the row
                // about to be added.
                long countOfBookMarks = countBookMarks();
                if (countOfBookMarks >= 10) {
                    BookMarkEntity oldestBookMark = getOldestBookMark();
                    if (oldestBookMark != null)
                        deleteBookMark(oldestBookMark);
                }
                insertBookMark(bookMarkEntity);
            }
        }
    }

    public void updateBook(BookEntity bookEntity) {
        DatabaseHelper helper = getHelper();
        try {
            helper.getBookDao().update(bookEntity);
        } catch (Exception e) {
        }
    }

    public void deleteBook(BookEntity bookEntity) {
        DatabaseHelper helper = getHelper();
        try {
            helper.getBookDao().delete(bookEntity);
        } catch (Exception e) {
        }
    }

    public BookEntity getOldestBook() {
        DatabaseHelper helper = getHelper();
        BookEntity bookEntity = null;
        try {
            QueryBuilder<BookEntity, String> queryBuilder = helper.getBookDao().getDao().queryBuilder();
            // The oldest book is the one with the smallest BAddDate value.
            queryBuilder.orderBy("BAddDate", true);
            queryBuilder.limit(1L);
            bookEntity = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookEntity;
    }

    public int countBooks() {
        DatabaseHelper helper = getHelper();
        try {
            QueryBuilder<BookEntity, String> queryBuilder = helper.getBookDao().getDao().queryBuilder();
            if (queryBuilder.countOf() > 0) {
                return (int) (queryBuilder.countOf());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public boolean hasBook(String idNo) {
        DatabaseHelper helper = getHelper();
        try {
            QueryBuilder<BookEntity, String> queryBuilder = helper.getBookDao().getDao().queryBuilder();
            Where<BookEntity, String> where = queryBuilder.where();
            where.eq("BIdNo", idNo);
            if (queryBuilder.countOf() > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same ten-row cap as saveBookMarkLimited, with BAddDate deciding eviction. Example: ten
     * stored books plus an unknown id delete the oldest and insert, keeping ten; a known id
     * updates in place.
     */
    public void saveBookLimited(BookEntity bookEntity) {
        if (bookEntity != null && bookEntity.getIdNo() != null && bookEntity.getIdNo().length() > 0) {
            if (hasBook(bookEntity.getIdNo())) {
                updateBook(bookEntity);
            } else {
                long countOfBooks = countBooks();
                if (countOfBooks >= 10) {
                    BookEntity oldest = getOldestBook();
                    if (oldest != null)
                        deleteBook(oldest);
                }
                saveBook(bookEntity);
            }
        }
    }

    public List<BookMarkEntity> getAllBookMarks() {
        DatabaseHelper helper = getHelper();
        List<BookMarkEntity> bookMarks = null;
        try {
            // Returns null, not an empty list, when the query throws.
            bookMarks = helper.getBookMarkDao().queryAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookMarks;
    }

    /**
     * Builds an unsaved bookmark: book identity, size, image, name, announcer and author come from
     * book; the audio fields come from item as paired below, with startTime and endTime converted
     * to strings for the audio time and audio size fields.
     */
    public BookMarkEntity createBookMark(BookStats item, BookEntity book) {
        BookMarkEntity bookMarkEntity = new BookMarkEntity();
        bookMarkEntity.setAudioId(item.getAudioId());
        bookMarkEntity.setBookId(book.getIdNo());
        bookMarkEntity.setBSize(book.getAudioTimeScaleNo());
        bookMarkEntity.setBImageCode(book.getImageCode());
        bookMarkEntity.setBookName(book.getNameCode());
        bookMarkEntity.setAudioAnnouncer(book.getAnnouncerNameCode());
        bookMarkEntity.setAudioAuthor(book.getAuthorNameCode());
        bookMarkEntity.setAudioBitRate(item.getPrice());
        bookMarkEntity.setAudioFrequency(item.getRating());
        bookMarkEntity.setAudioLocalPath(item.getCover());
        bookMarkEntity.setAudioMode(item.getLanguage());

        bookMarkEntity.setAudioName(item.getTitle());
        bookMarkEntity.setAudioParent(item.getTags());
        bookMarkEntity.setAudioPreCheckURLPath(item.getRemarks());
        bookMarkEntity.setAudioSize(String.valueOf(item.getEndTime()));
        bookMarkEntity.setAudioTime(String.valueOf(item.getStartTime()));
        bookMarkEntity.setAudioType(item.getIsbn());
        bookMarkEntity.setAudioURLPath(item.getUrl());
        bookMarkEntity.setAudioVersion(item.getNotes());
        return bookMarkEntity;
    }

    public List<BookEntity> getAllBooks() {
        // Each directory entry name is looked up as a book id; names without a matching row are
        // skipped, and a missing or unreadable directory gives an empty list.
        File file = new File(bookDir);
        String[] names = file.list();

        List<BookEntity> list = new ArrayList<BookEntity>();

        if (names != null) {
            for (String name : names) {
                BookEntity book = getBookById(name);
                if (book != null)
                    list.add(book);
            }
        }

        return list;
    }

    /**
     * Counts entries under bookDir that are directories holding at least one file; plain files and
     * empty directories are not counted.
     */
    public int countBookDirs() {
        int count = 0;
        File[] files = new File(bookDir).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File[] subFiles = files[i].listFiles();
                // listFiles() returns null for plain files
                if (subFiles != null && subFiles.length > 0)
                    count++;
            }
        }

        return count;
    }

    /**
     * Records the chapter index with the elapsed time reset to "0" and a fresh date, then stores
     * it through the ten-bookmark cap, replacing any bookmark already held for the book.
     */
    public void savePlayPosition(BookStats stats, int idx, BookEntity book) {
        BookMarkEntity bookMarkEntity = createBookMark(stats, book);
        bookMarkEntity.setIdx(String.valueOf(idx));
        bookMarkEntity.setCurMilliTime(String.valueOf(0));
        bookMarkEntity.setDate(DateFormatUtil.getCurrentDateTime());

        saveBookMarkLimited(bookMarkEntity);
    }

    /**
     * 保存播放时间进度
     * 音频播放进度
     * 保存当前的播放时间（毫秒）
     * 是第几章的进度度
     * 相关联的是BookId
     * @param stats
     * @param audioPlayTime
     * @param idx
     * @param bookId
     * @param bookEntity
     */
    public void savePlayProgress(BookStats stats, int audioPlayTime, int idx, String bookId, BookEntity bookEntity) {
        // A play time of zero or less is ignored, so nothing is saved for an unstarted chapter.
        if (audioPlayTime > 0) {
            BookMarkEntity bookMark = getBookMarkByBookId(bookId);
            if (hasBookMark(bookId)) {
                // An existing bookmark only gets its elapsed milliseconds changed; its chapter
                // index and audio fields stay as they were.
                bookMark.setCurMilliTime(String.valueOf(audioPlayTime));
                Log.d("noteCurrPlayTime====>","bookMarkEntity");
                updateBookMark(bookMark);
            } else {
                // With no bookmark yet, a new one is built from the current stats and chapter
                // index and saved under the cap.
                BookMarkEntity bookMarkEntity = createBookMark(stats, bookEntity);
                bookMarkEntity.setIdx(String.valueOf(idx));
                bookMarkEntity.setDate(DateFormatUtil.getCurrentDateTime());

                saveBookMarkLimited(bookMarkEntity);
            }
        }
    }

    /**
     * 保存当前播放的章节地址
     * 章节播放所对应的是 BookId
     * @param bookId
     * @param idx
     * @param audioId
     */
    public void saveCurrentAudio(String bookId, int idx, String audioId) {
        // Only indexes above zero are stored; the book's existing bookmark gets its chapter index
        // and audio id replaced and everything else kept.
        if (idx > 0) {
            BookMarkEntity bookMark = getBookMarkByBookId(bookId);
            bookMark.setIdx(String.valueOf(idx));
            bookMark.setAudioId(audioId);
            Log.d("noteCurrPlayAudio===>","bookMarkEntity");
            updateBookMark(bookMark);
        }
    }
}
