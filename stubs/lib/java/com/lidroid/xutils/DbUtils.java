/*
 * Stand-in for xUtils 2's DbUtils (not served anywhere): a small ORM on SQLiteDatabase. A class is
 * a table named after it; its non-static, non-transient fields of type String, int, long, boolean
 * or enum are columns; the int or long field "id" is the autoincrement key.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {

    public static class DaoConfig {
        private final Context context;
        private String dbName = "xUtils.db";
        private int dbVersion = 1;

        public DaoConfig(Context context) {
            this.context = context.getApplicationContext();
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }
    }

    private static final Map<String, DbUtils> instances = new HashMap<String, DbUtils>();

    private final SQLiteDatabase db;
    private final Set<Class<?>> tables = new HashSet<Class<?>>();

    private DbUtils(DaoConfig config) {
        db = config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
        // This stub only sets the version. When xUtils finds a different, non-zero stored version,
        // it first calls the upgrade listener or drops all tables.
        db.setVersion(config.dbVersion);
    }

    /** One instance a database file. */
    public static synchronized DbUtils create(DaoConfig config) {
        DbUtils utils = instances.get(config.dbName);
        if (utils == null || !utils.db.isOpen()) {
            utils = new DbUtils(config);
            instances.put(config.dbName, utils);
        }
        return utils;
    }

    private static String table(Class<?> type) {
        return type.getName().replace('.', '_').replace('$', '_');
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            Class<?> t = f.getType();
            if (Modifier.isStatic(m) || Modifier.isTransient(m)) {
                continue;
            }
            if (t == String.class || t == int.class || t == long.class || t == boolean.class || t.isEnum()) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private synchronized void ensureTable(Class<?> type) {
        if (tables.contains(type)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type)).append(" (");
        boolean first = true;
        for (Field f : columns(type)) {
            sql.append(first ? "" : ", ").append(f.getName());
            if (f.getName().equals("id")) {
                sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            } else {
                sql.append(f.getType() == String.class || f.getType().isEnum() ? " TEXT" : " INTEGER");
            }
            first = false;
        }
        db.execSQL(sql.append(")").toString());
        tables.add(type);
    }

    private static ContentValues values(Object entity, List<String> only) throws IllegalAccessException {
        ContentValues cv = new ContentValues();
        for (Field f : columns(entity.getClass())) {
            String name = f.getName();
            if (name.equals("id") || (only != null && !only.contains(name))) {
                continue;
            }
            Object v = f.get(entity);
            if (v == null) {
                cv.putNull(name);
            } else if (v instanceof Boolean) {
                cv.put(name, (Boolean) v ? 1 : 0);
            } else if (v instanceof Number) {
                cv.put(name, ((Number) v).longValue());
            } else {
                cv.put(name, v instanceof Enum ? ((Enum<?>) v).name() : v.toString());
            }
        }
        return cv;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T read(Class<T> type, Cursor c) throws Exception {
        T entity = type.newInstance();
        for (Field f : columns(type)) {
            int i = c.getColumnIndex(f.getName());
            if (i < 0 || c.isNull(i)) {
                continue;
            }
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(entity, c.getString(i));
            } else if (t == int.class) {
                f.setInt(entity, c.getInt(i));
            } else if (t == long.class) {
                f.setLong(entity, c.getLong(i));
            } else if (t == boolean.class) {
                f.setBoolean(entity, c.getInt(i) != 0);
            } else {
                f.set(entity, Enum.valueOf((Class<Enum>) t, c.getString(i)));
            }
        }
        return entity;
    }

    private static Field idField(Class<?> type) throws NoSuchFieldException {
        Field f = type.getDeclaredField("id");
        f.setAccessible(true);
        return f;
    }

    /** Inserts the entity and sets its id. */
    public void saveBindingId(Object entity) throws DbException {
        try {
            ensureTable(entity.getClass());
            long id = db.insertOrThrow(table(entity.getClass()), null, values(entity, null));
            Field f = idField(entity.getClass());
            if (f.getType() == int.class) {
                f.setInt(entity, (int) id);
            } else {
                f.setLong(entity, id);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Updates the given columns (all when none are named) of the row with the entity's id. */
    public void update(Object entity, String... columns) throws DbException {
        try {
            ensureTable(entity.getClass());
            db.update(table(entity.getClass()), values(entity, columns.length == 0 ? null : Arrays.asList(columns)),
                    "id = ?", new String[]{String.valueOf(idField(entity.getClass()).get(entity))});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * This stub only updates rows by id and never inserts. xUtils's saveOrUpdateAll inserts an
     * entity that has no stored row yet.
     */
    public void saveOrUpdateAll(List<?> entities) throws DbException {
        for (Object entity : entities) {
            update(entity);
        }
    }

    public void delete(Object entity) throws DbException {
        try {
            ensureTable(entity.getClass());
            db.delete(table(entity.getClass()), "id = ?",
                    new String[]{String.valueOf(idField(entity.getClass()).get(entity))});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Class<T> type = (Class<T>) selector.getEntityType();
        List<T> found = new ArrayList<T>();
        Cursor c = null;
        try {
            ensureTable(type);
            c = db.query(table(type), null, selector.getWhere(), selector.getArgs(), null, null, "id");
            while (c.moveToNext()) {
                found.add(read(type, c));
            }
            return found;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> all = findAll(selector);
        return all.isEmpty() ? null : all.get(0);
    }
}
