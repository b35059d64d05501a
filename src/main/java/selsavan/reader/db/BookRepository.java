/*
 * Stores and reads the reader's bookcase, chapter, bookmark and action rows in the SQLite database
 * built by QueryDatabase, through the helper field inherited from SqlExecutor. init builds one
 * shared instance, which getInstance then returns. Methods either open a database from that helper
 * and close it in their own finally block, or pass the SQL they build to the inherited
 * executeUpdate, checkExists, queryList and queryObject. Bookcase rows become BookcaseItem objects
 * through one positional mapper, and addBookcase, updateReadState and persistReadingStatistics
 * write the same item fields back to the matching columns. deleteBookcase removes a book row by
 * book_no, and removes bookmarks and chapters by a separate numeric id.
 */
package selsavan.reader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.List;

import selsavan.reader.entity.AudioProgress;
import selsavan.reader.entity.BookcaseItem;
import selsavan.reader.entity.Bookmark;
import selsavan.reader.entity.Segment;
import selsavan.reader.util.StoragePaths;
import selsavan.reader.util.StringUtils;
import selsavan.reader.util.FileHelper;

public class BookRepository extends SqlExecutor {
	private static BookRepository instance;
	/**
	 * Maps one row of the 16-column SELECT used by the three getBookcase lookups, so positions
	 * must stay in step with that column list. Fields get columns by position, not by name: 0
	 * (_id) goes to category, 2 (book_no) to publisher, 3 (out_book_no) to progress, 12
	 * (read_state) to sortOrder, 13 (sort) to count and 14 (source_flag) to rating. addBookcase
	 * inserts with the same pairing.
	 */
	private CursorMapper<BookcaseItem> bookcaseMapper = new CursorMapper<BookcaseItem>() {

		@Override
		public BookcaseItem mapRow(Cursor cursor) {
			return toBookcase(cursor);
		}

		public BookcaseItem toBookcase(Cursor cursor) {
			BookcaseItem item = new BookcaseItem();
			item.category = cursor.getInt(0);// id
			item.bookId = cursor.getString(1);
			item.publisher = cursor.getString(2);// bookNo
			item.progress = cursor.getInt(3);
			item.title = cursor.getString(4);
			item.author = cursor.getString(5);
			// Columns 7 and 8 are the last_read_time and create_time timestamps, read as strings
			// into coverUrl and summary. Column 9, reading_begin_position, is read as a long into
			// lastReadTime, which persistReadingStatistics writes back.
			item.keyword = cursor.getString(6);// coverimageName
			item.coverUrl = cursor.getString(7);// lastReadTime
			item.summary = cursor.getString(8);// createTime
			item.lastReadTime = cursor.getLong(9);// chapterReadBegin
			item.pageEnd = cursor.getInt(10);
			item.pageStart = cursor.getInt(11);
			item.sortOrder = cursor.getInt(12);
			item.count = cursor.getInt(13);
			item.rating = cursor.getInt(14);
			item.remark = cursor.getString(15);

			return item;
		}
	};

	private BookRepository() {

	}

	// Method to initialize the static instance
	public static void init(Context ctx) {
		// Only the first call builds the instance and its QueryDatabase helper; later calls keep
		// the existing one, even with another Context. getInstance returns null until this has
		// run.
		if (instance == null) {
			instance = new BookRepository();
			instance.helper = new QueryDatabase(ctx);
		}
	}

	// Method to get the singleton instance
	public static synchronized BookRepository getInstance() {
		return instance;
	}

	/**
	 * 
	 * 添加书籍
	 * 
	 * @return 成功时返回数据库数据索引ID，失败时数据为0
	 */
	public int addBookcase(BookcaseItem book) {
		// Holds 0 on failure and otherwise the new row's _id. out_book_no comes from progress, and
		// any positive progress forces source_flag (rating) to 1 before the insert.
		int bookDbId = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = null;
		try {
			if (book.progress > 0)
				book.rating = 1;
			db.execSQL("insert into mbook_reader_bookcase(file_path,book_no,book_name,author,cover_image_name,read_state,sort,out_book_no,reading_chapter_index,source_flag,encry_key)values"
					+ "('" + StringUtils.escapeSql(book.bookId) + "','"
					+ StringUtils.escapeSql(book.publisher) + "','"
					+ StringUtils.escapeSql(book.title) + "','"
					+ StringUtils.escapeSql(book.author) + "','"
					+ StringUtils.escapeSql(book.keyword)
					+ "'," + book.sortOrder + "," + book.count + ","
					+ book.progress + "," + book.pageEnd + "," + book.rating
					+ ",'" + StringUtils.escapeSql(book.remark) + "')");
			// last_insert_rowid() reports the rowid of the latest insert on this connection, so it
			// must run on the same db before it is closed. The FROM clause yields one identical
			// row per table row, and moveToFirst takes the first.
			cursor = db.rawQuery(
					"select last_insert_rowid() from mbook_reader_bookcase",
					null);
			if (cursor.moveToFirst())
				bookDbId = cursor.getInt(0);
		} catch (Exception ex) {
			Log.e("addBookcase Error", ex.getMessage(), ex);
			// Any failure, including a failed insert, resets the id to 0, so callers and the
			// cleanup below treat it as no row.
			bookDbId = 0;
		} finally {
			// Runs after both success and failure. For a new id such as 42 it deletes the
			// load-image subdirectory StoragePaths gives for 42; with 0 it does nothing.
			deleteLoadImageSubDir(bookDbId);

			if (cursor != null)
				cursor.close();
			db.close();
		}
		return bookDbId;
	}

	public boolean hasChapters(int id) {
		String qry = "select cid from mbook_bookchapters where book_id = "
				+ id;
		return checkExists(qry.toString());
	}

	public boolean saveBookChapters(final int catalogId,
			final List<AudioProgress> chapters) {
		// A null or empty list returns false without opening the database.
		boolean result = false;
		if (chapters != null && chapters.size() != 0) {
			SQLiteDatabase mDB = helper.getWritableDatabase();
			try {
				// All inserts share one transaction. If any bind or execute throws,
				// setTransactionSuccessful is skipped, endTransaction rolls back every row of this
				// call, and the method returns false.
				mDB.beginTransaction();
				SQLiteStatement stmt = mDB
						.compileStatement("insert or ignore into mbook_bookchapters(book_id, begin_position, title, epub_file_path, chapter_id,unicom_sequence_no) values(?, ?, ?, ?, ?,?)");
				// One compiled statement is rebound for each chapter. position goes to
				// begin_position, name to title, url to epub_file_path, duration to chapter_id and
				// status to unicom_sequence_no, the same pairs getChapters reads back.
				for (AudioProgress chapter : chapters) {
					stmt.bindLong(1, catalogId);
					stmt.bindLong(2, chapter.position);
					stmt.bindString(3, StringUtils.escapeSql(chapter.name));
					stmt.bindString(4, StringUtils.escapeSql(chapter.url));
					stmt.bindLong(5, chapter.duration);
					stmt.bindLong(6, chapter.status);
					stmt.execute();
				}
				mDB.setTransactionSuccessful();
				result = true;
			} catch (Exception ex) {
				Log.e("saveBookChapterList", ex.getMessage(), ex);
			} finally {
				mDB.endTransaction();
				mDB.close();
			}
		}
		return result;
	}

	public boolean addBookmark(final int id, final long begin,
			final int chapterIndex, final String summary, final int percentage,
			final int offsetInChapter) {

		StringBuilder builder = new StringBuilder();
		// summary is the only quoted value and goes through StringUtils.escapeSql. The numbers are
		// appended as decimal text in the column order listed here.
		builder.append("insert into mbook_bookmarks(book_id, summary, begin_position, chapter_index, percentage, char_index) values(");
		builder.append(id).append(',');
		builder.append('\'').append(StringUtils.escapeSql(summary)).append('\'')
				.append(',');
		builder.append(begin).append(',');
		builder.append(chapterIndex).append(',');
		builder.append(percentage).append(',');
		builder.append(offsetInChapter).append(')');
		return executeUpdate(builder.toString());
	}

	public boolean addBookAction(String bookId, int type, String catalog) {
		StringBuilder builder = new StringBuilder();
		builder.append("insert into mbook_book_action(book_id, type, source, catalog) values(");
		builder.append('\'').append(StringUtils.escapeSql(bookId)).append('\'').append(',');
		builder.append(type).append(',');
		// This method writes 2 as the source of every action it inserts.
		builder.append(2).append(',');
		builder.append('\'').append(StringUtils.escapeSql(catalog)).append('\'');
		return executeUpdate(builder.append(')').toString());
	}

	public List<Segment> getBookActions() {
		String qry = "select mid, book_id, type, source, catalog, create_time from mbook_book_action";
		// No ORDER BY is given, so rows come in whatever order SQLite returns. Each becomes a
		// Segment built from mid, book_id, type, source, catalog and create_time, in that order.
		return queryList(qry, new CursorMapper<Segment>() {

			@Override
			public Segment mapRow(Cursor cursor) {
				return toSegment(cursor);
			}

			Segment toSegment(Cursor cursor) {
				return new Segment(cursor.getInt(0), cursor.getString(1),
						cursor.getInt(2), cursor.getInt(3), cursor.getString(4),
						cursor.getString(5));
			}
		});
	}

	public boolean clearBookActions() {
		boolean result = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Removes every stored action row. An SQL failure is logged and reported as false.
			db.execSQL("delete from mbook_book_action");
			result = true;
		} catch (Exception ex) {
			Log.e("delBookcase Error", ex.getMessage(), ex);
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	public boolean deleteBookmark(Bookmark bookmark) {
		// Both mid and book_id must match, so a Bookmark whose bookId differs from the stored row
		// deletes nothing.
		return executeUpdate("delete from mbook_bookmarks where mid = "
				+ bookmark.id + " and book_id = " + bookmark.bookId);
	}

	/**
	 * 判断该位置是否已有书签
	 */
	public boolean hasBookmark(final int bookId, final long begin,
			final int chapterIndex, final int offsetInChapter) {
		// A spot counts as bookmarked only when book, chapter, begin position and char_index all
		// match exactly. A different offset in the same chapter is a new spot.
		StringBuilder builder = new StringBuilder(
				"select 1 from mbook_bookmarks where book_id = ").append(bookId);
		builder.append(" and chapter_index = ").append(chapterIndex);
		builder.append(" and begin_position = ").append(begin);
		builder.append(" and char_index = ").append(offsetInChapter);
		return checkExists(builder.toString());
	}

	public List<Bookmark> getBookmarks(int bookId) {
		// Newest first, by the create_time that the table fills with local time on insert.
		String qry = "select mid, book_id, summary, begin_position, chapter_index, percentage, char_index, create_time from mbook_bookmarks where book_id = "
				+ bookId + " order by create_time desc";
		return queryList(qry, new CursorMapper<Bookmark>() {

			@Override
			public Bookmark mapRow(Cursor cursor) {
				return toBookmark(cursor);
			}

			Bookmark toBookmark(Cursor cursor) {
				return new Bookmark(cursor.getInt(0), cursor.getInt(1),
						cursor.getString(2), cursor.getLong(3),
						cursor.getInt(4), cursor.getInt(5), cursor.getInt(6),
						cursor.getString(7));
			}
		});
	}

	public List<AudioProgress> getChapters(int catalogId) {
		// cid goes to index, so index holds the chapter's row id rather than any value
		// saveBookChapters wrote.
		String qry = "select cid, title, begin_position, epub_file_path, chapter_id,unicom_sequence_no from mbook_bookchapters where book_id = "
				+ catalogId;
		return queryList(qry, new CursorMapper<AudioProgress>() {

			@Override
			public AudioProgress mapRow(Cursor cursor) {
				return toAudioProgress(cursor);
			}

			AudioProgress toAudioProgress(Cursor cursor) {
				AudioProgress ap = new AudioProgress();
				ap.index = cursor.getInt(0);
				ap.name = cursor.getString(1);
				ap.position = cursor.getLong(2);
				ap.url = cursor.getString(3);
				ap.duration = cursor.getLong(4);
				ap.status = cursor.getInt(5);
				return ap;
			}
		});
	}

	/**
	 * 更新书
	 */
	public boolean updateBookcaseInfo(int id, int bookno, int outBookNo,
			String bookName) {
		return executeUpdate("update mbook_reader_bookcase set book_no="
				+ bookno + ", out_book_no= " + outBookNo + ", book_name='"
				+ StringUtils.escapeSql(bookName) + "' where _id=" + id);
	}

	/**
	 * 更新书序号
	 */
	public boolean updateBookcaseSort(int id, int sort) {
		return executeUpdate("update mbook_reader_bookcase set sort=" + sort
				+ " where _id=" + id);
	}

	/**
	 * 设置书籍阅读状态，当前状态为2时不修改
	 */
	public void updateReadState(BookcaseItem item, int isPay) {
		// sortOrder holds read_state (column 12 in the mapper). At 2, both the row and the item
		// stay unchanged; otherwise both take isPay. For example, 0 becomes 1, but 2 stays 2.
		if (item.sortOrder != 2) {
			executeUpdate("update mbook_reader_bookcase set read_state = "
					+ isPay + " where _id = " + item.category);
			item.sortOrder = isPay;
		}
	}

	/**
	 * 删除书架上的书籍（保留三本指定的书）
	 */
	public boolean deleteAllBookcase() {
		boolean result = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Rows with any of the three listed book_no values are kept. Bookmarks and chapters of
			// the deleted books are not touched here.
			db.execSQL("delete from mbook_reader_bookcase where book_no<>1629883 and book_no<>1281587 and book_no<>1625663 ");
			result = true;
		} catch (Exception ex) {
			Log.e("delAllBookcase Error", ex.getMessage(), ex);
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * 删除书架上的书及其书签和章节
	 */
	public boolean deleteBookcase(String outBookon, long cateId) {
		boolean result = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// book_no is bound as a parameter. cateId names the bookmarks and chapters to remove,
			// and 0 skips that step.
			db.execSQL("delete from mbook_reader_bookcase where book_no = ?",
					new Object[] { outBookon });
			deleteBookData(cateId, db);
			result = true;
		} catch (Exception ex) {
			Log.e("delBookcase Error", ex.getMessage(), ex);
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	private void deleteBookData(long bookDbId, SQLiteDatabase db) {
		// 0 means no row, so nothing is deleted. This runs on the caller's open db, which the
		// caller closes.
		if (bookDbId != 0) {
			db.execSQL("delete from mbook_bookmarks where book_id = "
					+ bookDbId);
			db.execSQL("delete from mbook_bookchapters where book_id = "
					+ bookDbId);
		}
	}

	private void deleteLoadImageSubDir(int id) {
		if (id != 0) {
			FileHelper.deleteRecursively(StoragePaths.getLoadImageSubDir(id));
		}
	}

	/**
	 * 
	 * 获取书
	 * 
	 * @param id
	 */
	public BookcaseItem getBookcaseById(int id) {
		// 0 is addBookcase's failure id and autoincrement _id values start at 1, so this returns
		// null without running a query.
		if (id == 0)
			return null;
		String qry = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,read_state,sort,source_flag,encry_key FROM mbook_reader_bookcase where _id="
				+ id;
		return queryObject(qry, bookcaseMapper);
	}

	/**
	 * 
	 * 获取书
	 * 
	 * @param bookNo
	 */
	public BookcaseItem getBookcaseByBookNo(String bookNo) {
		// bookNo is escaped and quoted, so it is compared as text against the varchar book_no
		// column.
		String qry = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,read_state ,sort,source_flag,encry_key FROM mbook_reader_bookcase where book_no='"
				+ StringUtils.escapeSql(bookNo) + "' and book_no>0";
		return queryObject(qry, bookcaseMapper);
	}

	/**
	 * 
	 * 获取书
	 * 
	 * @param bookNo
	 */
	public BookcaseItem getBookcaseByNo(int bookNo) {
		String qry = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,read_state ,sort,source_flag,encry_key FROM mbook_reader_bookcase where book_no="
				+ bookNo;
		return queryObject(qry, bookcaseMapper);
	}

	public void persistReadingStatistics(final BookcaseItem book) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Saves lastReadTime, pageEnd and pageStart to the columns the mapper reads at
			// positions 9, 11 and 10, and stamps last_read_time with SQLite's local current time.
			// Failures are only logged.
			db.execSQL("update mbook_reader_bookcase set reading_begin_position = "
					+ book.lastReadTime
					+ ", reading_chapter_index = "
					+ book.pageEnd
					+ ", reading_progress = "
					+ book.pageStart
					+ ", last_read_time = datetime(current_timestamp, 'localtime') where _id = "
					+ book.category);
		} catch (Exception ex) {
			Log.e("persistReadingStatistics", ex.getMessage(), ex);
		} finally {
			db.close();
		}
	}
}
