/*
 * Creates and opens the app's SQLite database at version 1 through SQLiteOpenHelper. When the file
 * is first made, onCreate builds the bookcase, bookmark, chapter and action tables, each with an
 * autoincrement key and a local-time create timestamp. onUpgrade is empty, so raising
 * DATABASE_VERSION by itself changes no table. BookRepository uses an instance as its helper, and
 * queryCursor gives raw read access.
 */
package selsavan.reader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库操作类
 */
public class QueryDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "ah_reader.db";
    public static final int DATABASE_VERSION = 1;
    
	/**
	 * book_no is declared varchar, so SQLite gives it text affinity and stores inserted numbers as
	 * text. The three timestamps default to the local time at insert, and persistReadingStatistics
	 * later rewrites last_read_time.
	 */
	private static final String CREATE_BOOKCASE_TABLE = "CREATE TABLE IF NOT EXISTS mbook_reader_bookcase "
			+ "( _id integer primary key autoincrement,"
			+ "file_path text, "
			+ "book_no varchar(500), "
			+ "out_book_no int default 0, "
			+ "source_flag int default 0, "
			+ "book_name varchar(300), "
			+ "author  varchar(100), "
			+ "cover_image_name text, "
			+ "reading_progress int default 0, "
			+ "reading_chapter_index int default 0, "
			+ "reading_begin_position long default 0, "
			+ "read_state int default 0, "
			+ "sort int default 0, "
			+ "encry_key varchar(100), "
			+ "last_read_time timestamp default(datetime(CURRENT_TIMESTAMP,'localtime')), "
			+ "last_sync_time timestamp default(datetime(CURRENT_TIMESTAMP,'localtime')), "
			+ "create_time timestamp default(datetime(CURRENT_TIMESTAMP,'localtime')))";
	
	
			
	/** 书签表 */
	private static final String CREATE_BOOKMARKS_TABLE = "CREATE TABLE IF NOT EXISTS mbook_bookmarks"
			+ "(mid integer primary key autoincrement, "
			+ "book_id integer, " // 书 ID
			+ "summary text, "
			+ "chapter_index int, "// 章节
			+ "begin_position long, "// 起始位置
			+ "percentage int, "// 百分比
			+ "char_index int, " // 偏移
			+ "create_time datetime default (datetime('now','localtime')))";

	/**
	 * book_id ties a chapter to a book. saveBookChapters fills chapter_id and unicom_sequence_no
	 * from an AudioProgress's duration and status.
	 */
	private static final String CREATE_BOOKCHAPTERS_TABLE = "CREATE TABLE IF NOT EXISTS mbook_bookchapters"
			+ "(cid integer primary key autoincrement, "
			+ "title text, "// 章节标题
			+ "book_id int, " // 书 ID
			+ "begin_position long, "// 起始位置

			+ "epub_file_path text, "// 路径
			+ "chapter_id long, "
			+ "unicom_sequence_no int default 0, "
			+ "create_time datetime default (datetime('now','localtime')))";

	/**
	 * is_upload has no default, and BookRepository's insert does not set it, so new rows hold NULL
	 * there.
	 */
	private static final String CREATE_BOOK_ACTION_TABLE = "CREATE TABLE IF NOT EXISTS mbook_book_action"
			+ "(mid integer primary key autoincrement, "
			+ "book_id varchar(50), "
			+ "type int, "
			+ "source int, "
			+ "catalog varchar(20), "
			+ "is_upload int, "
			+ "create_time datetime default (datetime('now','localtime')))";
	

	public QueryDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	/**
	 * SQLiteOpenHelper calls this only when the database does not yet exist. IF NOT EXISTS lets
	 * each statement pass if its table is already present.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_BOOKCASE_TABLE);
		db.execSQL(CREATE_BOOKMARKS_TABLE);
		db.execSQL(CREATE_BOOKCHAPTERS_TABLE);
		db.execSQL(CREATE_BOOK_ACTION_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	     
	}

	
	/**
	 * 阅读信息表
	 */
	public static class ReadInfoTable {
		/**
		 * Column-name constants for read_info_table. create spells the same names directly in its
		 * SQL, so renaming a constant does not rename the column.
		 */
		public static final String TABLE_NAME = "read_info_table";

		public static final String ID = "id";// 主键
		public static final String USER_ID = "userid";// 用户id
		public static final String BOOK_ID = "bookid";// 书
		public static final String CATEGORY = "category";
		public static final String TIME = "time";
		public static final String BOOK_CODE = "bookcode";
		public static final String MAC = "mac";

		public static void create(SQLiteDatabase db) {
			// time defaults to the local time at insert, and id is the only key.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + "read_info_table" + "("
					+ "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "userid TEXT,mac TEXT,category TEXT,"
					+ "bookid TEXT,bookcode TEXT,"
					+ "time DATETIME DEFAULT (datetime('now','localtime')))");
		}
	}
	/**
	 * 使用Cursor查询
	 */
	public Cursor queryCursor(String sql, String[] params) {
		// The caller owns the returned cursor and must close it.
		return getReadableDatabase().rawQuery(sql, params);
	}
}
