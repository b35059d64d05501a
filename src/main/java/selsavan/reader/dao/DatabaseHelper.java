/*
 * Opens the app's SQLite database through ORMLite. It creates the book, downloaded-audio and
 * bookmark tables on first open, and adds a bookmark column when upgrading from version 1. The
 * platform open helper calls onCreate and onUpgrade when the database is first opened or its
 * stored version is below DB_VERSION. The three getters each build one BaseDao subclass per entity
 * class, lazily, from the helper's getDao. They keep it in a static map, so later calls, from any
 * helper instance, get that same wrapper.
 */
package selsavan.reader.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;

import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.BookMarkEntity;
import selsavan.reader.entity.DownLoadAudio;

/**
 * 作 用：数据库创建实现类
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /** 数据库的名称 */
    private final static String DB_NAME = "ahNavyAudio.db";
    /** 获取当前数据库的版本 */
    private final static int DB_VERSION = 4;
    /** -----------------所需DB对象定义------ */
    private BookDao bookDao;
    private DownLoadAudioDao downLoadAudioDao;
    private BookMarkDao bookMarkDao;

    /**
     * Static, so it outlives any single helper; a cached wrapper keeps the ORMLite Dao of
     * whichever helper created it first.
     */
    private static HashMap<Class, BaseDao> daoCache = new HashMap<Class, BaseDao>();
    /** -----------------------------end----- */

    public DatabaseHelper(Context context) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** 创建table*/
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, BookEntity.class);
            TableUtils.createTable(connectionSource, DownLoadAudio.class);
            TableUtils.createTable(connectionSource, BookMarkEntity.class);
            Log.e("DBHelper", "onCreate...");
        } catch (SQLException e) {
            // A failed table creation is only logged, so opening still succeeds, the version is
            // recorded, and onCreate will not run again for this database.
            e.printStackTrace();
        }
    }

    /** 更新table */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
        int oldVersion, int newVersion) {
    	// The bImageCode column came with version 2, so any upgrade from 1 (to 2, or straight to
    	// 4) adds it.
    	if (oldVersion == 1 && newVersion >= 2) {
            // Plain SQL adds the column in place, keeping existing bookmark rows, which get NULL
            // in it.
            database.execSQL("alter table tbl_book_mark_info add bImageCode varchar(200)");
        }
    	Log.e("DBHelper", "onUpgrade...oldVersion="+ oldVersion+ ",newVersion="+ newVersion);
    }

    /** 关闭数据库*/
    @Override
    public void close() {
        super.close();
    }

    /** 获取BookDao对象*/
    public BookDao getBookDao() throws SQLException {
        // The cast holds because only this method stores a wrapper under BookEntity.class; the
        // field is just refreshed from the shared cache.
        bookDao = (BookDao)daoCache.get(BookEntity.class);
        if (bookDao == null) {
            Dao<BookEntity, String> dao = getDao(BookEntity.class);
            bookDao = new BookDao(dao);
            daoCache.put(BookEntity.class, bookDao);
        }
        return bookDao;
    }

    /** 获取DownLoadAudioDao对象*/
    public DownLoadAudioDao getDownLoadAudioDao() throws SQLException {
        downLoadAudioDao = (DownLoadAudioDao)daoCache.get(DownLoadAudio.class);
        if (downLoadAudioDao == null) {
            Dao<DownLoadAudio, String> dao = getDao(DownLoadAudio.class);
            downLoadAudioDao = new DownLoadAudioDao(dao);
            daoCache.put(DownLoadAudio.class, downLoadAudioDao);
        }
        return downLoadAudioDao;
    }

     /** 获取BookMarkDao对象*/
    public BookMarkDao getBookMarkDao() throws SQLException {
    	bookMarkDao = (BookMarkDao)daoCache.get(BookMarkEntity.class);
        if (bookMarkDao == null) {
            Dao<BookMarkEntity, String> dao = getDao(BookMarkEntity.class);
            bookMarkDao = new BookMarkDao(dao);
            daoCache.put(BookMarkEntity.class, bookMarkDao);
        }
        return bookMarkDao;
    }
}
