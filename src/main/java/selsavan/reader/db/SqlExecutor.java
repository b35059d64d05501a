/*
 * Runs raw SQL strings against the SQLite databases supplied by the helper field. Scalar readers
 * return the first row's leading column or columns as int, long, String or arrays; mapper methods
 * turn rows into objects through a CursorMapper; write methods run statements built by a
 * SqlBuilder singly, in a loop or in a transaction. Every method catches and logs exceptions and
 * signals failure with a default, null, false or a partly filled list. Readers close only their
 * Cursor, while writers close the SQLiteDatabase itself.
 */
package selsavan.reader.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SqlExecutor {

    /**
     * Not assigned in this class; a subclass or package code must set it before any method is
     * called.
     */
    protected QueryDatabase helper;

    /**
     * 查询第一行第一列的整数值
     */
    public int queryInt(String sql) {
        return queryIntOrDefault(sql, 0);
    }

    /**
     * Reads column 0 of the first row; an empty result or any exception leaves defaultValue.
     * Example: "SELECT COUNT(*) FROM t" on a table of 5 rows returns 5.
     */
    public int queryIntOrDefault(String sql, int defaultValue) {
        Cursor cursor = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        int result = defaultValue;

        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("getIntValue Error", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public long queryLong(String sql) {
        return queryLongOrDefault(sql, 0L);
    }

    /**
     * Same first-row, first-column rule as the int version, for values that may exceed the int
     * range.
     */
    public long queryLongOrDefault(String sql, long defaultValue) {
        Cursor cursor = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        long result = defaultValue;

        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e("getLongValue Error", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public String queryString(String sql) {
        return queryStringOrDefault(sql, null);
    }

    /**
     * The default is also returned when the query throws, so a null result from queryString can
     * mean no row, a NULL column or an error.
     */
    public String queryStringOrDefault(String sql, String defaultValue) {
        Cursor cursor = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        String result = defaultValue;

        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e("getStringValue Error", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads columns 0 to columns-1 of the first row only; null when there is no row or when a
     * column index is out of range, since that exception is caught here.
     */
    public int[] queryIntArray(String sql, int columns) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                int[] rowValues = new int[columns];
                for (int i = 0; i < columns; i++) {
                    rowValues[i] = cursor.getInt(i);
                }
                return rowValues;
            }
        } catch (Exception e) {
            Log.e("getAmountIntValue Error", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String[] queryStringArray(String sql, int columns) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                String[] rowValues = new String[columns];
                for (int i = 0; i < columns; i++) {
                    rowValues[i] = cursor.getString(i);
                }
                return rowValues;
            }
        } catch (Exception e) {
            Log.e("getAmountStringValue Error", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * True exactly when the query yields at least one row; the column values are never read.
     */
    public boolean checkExists(String sql) {
        boolean result = false;
        Cursor cursor = null;
        SQLiteDatabase db = helper.getReadableDatabase();

        try {
            cursor = db.rawQuery(sql, null);
            result = cursor.moveToFirst();
        } catch (Exception e) {
            Log.e("checkExists Error", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 执行增添、更新、删除等不需要返回值的语句
     *
     * @return true执行成功
     */
    public boolean executeUpdate(String sql) {
        boolean result = false;
        // The database is closed in finally, whether or not execSQL succeeded.
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.execSQL(sql);
            result = true;
        } catch (Exception e) {
            Log.e("executeUpdate Error", e.getMessage(), e);
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Statements run one at a time with no transaction, so if the second of three fails, the first
     * stays applied, the third never runs, and false is returned.
     */
    public <T> boolean executeBatchUpdate(T[] ts, SqlBuilder<T> builder) {
        boolean result = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            for (T t : ts) {
                db.execSQL(builder.toSql(t));
            }
            result = true;
        } catch (Exception e) {
            Log.e("executeBatchUpdate Error", e.getMessage(), e);
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * List counterpart of executeBatchUpdate with the same partial-apply behaviour on failure.
     */
    public <T> boolean executeBatchUpdateList(List<T> ts, SqlBuilder<T> builder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean result = false;
        try {
            for (T t : ts) {
                db.execSQL(builder.toSql(t));
            }
            result = true;
        } catch (Exception e) {
            Log.e("executeBatchUpdate Error " + e.getMessage(), e.getMessage(), e);
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * 查询第一行并用cursorMapper映射为对象
     */
    public <T> T queryObject(final String sql, CursorMapper<T> cursorMapper) {
        // Only the first row is mapped; null is returned when there are no rows or the query or
        // mapper throws.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        T result = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                result = cursorMapper.mapRow(cursor);
            }
        } catch (Exception e) {
            Log.e("getFetcherList Error", e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * 查询所有行，映射后加入results
     */
    public <T> void queryInto(final String sql, List<T> results, CursorMapper<T> cursorMapper) {
        Cursor cursor = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            cursor = db.rawQuery(sql, null);
            // The do-while starts after moveToFirst so the first row is mapped too; if mapping
            // throws mid-way, rows already added stay in results.
            if (cursor.moveToFirst()) {
                do {
                    results.add(cursorMapper.mapRow(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("getFetcherList Error", e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Always returns a new list, empty rather than null when nothing matches or an error occurs.
     */
    public <T> List<T> queryList(String sql, CursorMapper<T> cursorMapper) {
        List<T> fetchers = new ArrayList<T>();
        queryInto(sql, fetchers, cursorMapper);
        return fetchers;
    }

    /**
     * All statements share one transaction: if the second of three throws,
     * setTransactionSuccessful is never reached, endTransaction rolls back, nothing is applied and
     * false is returned.
     */
    public <T> boolean executeTransactionBatch(T[] ts, SqlBuilder<T> builder) {
        boolean result = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            //设置事务标志为开始
            db.beginTransaction();
            for (T t : ts) {
                db.execSQL(builder.toSql(t));
            }
            //设置事务标志为成功，当结束事务时就会提交事务
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Log.e("executeTranUpdate", e.getMessage(), e);
        } finally {
            //结束事务
            db.endTransaction();
            db.close();
        }
        return result;
    }

    /**
     * List counterpart of executeTransactionBatch with the same all-or-nothing rule.
     */
    public <T> boolean executeTransactionList(List<T> list, SqlBuilder<T> builder) {
        boolean result = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            //设置事务标志为开始
            db.beginTransaction();
            for (T t : list) {
                db.execSQL(builder.toSql(t));
            }
            //设置事务标志为成功，当结束事务时就会提交事务
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Log.e("executeTranUpdate", e.getMessage(), e);
        } finally {
            //结束事务
            db.endTransaction();
            db.close();
        }
        return result;
    }


}
